package LanveZa;

class QuadSequence extends Asn1Value {

    VersionPacket first = new VersionPacket();
    ObjectIdDecoder second = new ObjectIdDecoder();
    DefaultTag third = new DefaultTag();
    DefaultTag fourth = new DefaultTag();

    public QuadSequence() {
        this.tag = 0x30;
    }

    @Override
    public void encode(ByteWriter output) throws ArchiveException {
        ByteWriter asn1Temp = new ByteWriter();
        first.encode(asn1Temp);
        second.encode(asn1Temp);
        third.encode(asn1Temp);
        fourth.encode(asn1Temp);
        asn1Temp.setTag(this.tag);
        output.write(asn1Temp.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        offset = first.decode(buffer, offset);
        if (!first.decoded) return offset;
        offset = second.decode(buffer, offset);
        if (!second.decoded) return offset;
        offset = third.decode(buffer, offset);
        if (!third.decoded) return offset;
        offset = fourth.decode(buffer, offset);
        if (!fourth.decoded) return offset;
        return this.finishDecode(buffer, offset);
    }
}
