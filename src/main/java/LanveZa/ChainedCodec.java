/*
 * Encodes two DefaultTag parts in order into one buffer, gives it this value's tag 48 and writes
 * it out. Decoding reads the parts in the same order, returns the reached offset as soon as either
 * part fails, and calls finishDecode only after both succeed.
 */
package LanveZa;

class ChainedCodec extends Asn1Value {
    DefaultTag firstStage;
    DefaultTag secondStage;

    public ChainedCodec() {
        firstStage = new DefaultTag();
        secondStage = new DefaultTag();
        tag = 48;
    }

    @Override 
	public void encode(ByteWriter writer) throws AppException {
        ByteWriter content = new ByteWriter();
        firstStage.encode(content);
        secondStage.encode(content);
        content.setTag(tag);
        writer.write(content.toByteArray());
    }

    @Override 
	protected int decodeContent(byte[] data, int offset) {
        offset = firstStage.decode(data, offset);

        if (!firstStage.decoded) {
            return offset;
        }

        offset = secondStage.decode(data, offset);

        if (!secondStage.decoded) {
            return offset;
        }

        return finishDecode(data, offset);
    }
}
