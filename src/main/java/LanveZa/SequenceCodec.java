package LanveZa;

class SequenceCodec extends Asn1Value {

    DefaultTag first = new DefaultTag();
    DefaultTag second = new DefaultTag();

    public SequenceCodec() {
        this.tag = 0x30;
    }

    @Override
    public void encode(ByteWriter dw) throws EncodingException {
        ByteWriter temp = new ByteWriter();
        first.encode(temp);
        second.encode(temp);
        temp.setTag(this.tag);
        dw.write(temp.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        offset = first.decode(buffer, offset);
        if (!first.decoded) return offset;
        offset = second.decode(buffer, offset);
        if (!second.decoded) return offset;
        return this.finishDecode(buffer, offset);
    }
}
