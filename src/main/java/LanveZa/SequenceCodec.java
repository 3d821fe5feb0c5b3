package LanveZa;

class SequenceCodec extends Encodable {

    DerField first = new DerField();
    DerField second = new DerField();

    public SequenceCodec() {
        this.tag = 0x30;
    }

    @Override
    public void encode(DerWriter dw) throws EncodingException {
        DerWriter temp = new DerWriter();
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
