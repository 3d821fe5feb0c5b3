package LanveZa;

class ChainedCodec extends Asn1Value {
    CodecStage firstStage;
    CodecStage secondStage;

    public ChainedCodec() {
        firstStage = new CodecStage();
        secondStage = new CodecStage();
        tag = 48;
    }

    @Override 
	public void writeTo(ByteWriter writer) throws AppException {
        ByteWriter content = new ByteWriter();
        firstStage.writeTo(content);
        secondStage.writeTo(content);
        content.wrap(tag);
        writer.write(content.toByteArray());
    }

    @Override 
	protected int decode(byte[] data, int offset) {
        offset = firstStage.parse(data, offset);

        if (!firstStage.complete) {
            return offset;
        }

        offset = secondStage.parse(data, offset);

        if (!secondStage.complete) {
            return offset;
        }

        return decodeRest(data, offset);
    }
}
