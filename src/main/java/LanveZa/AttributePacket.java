package LanveZa;

/** OpenPGP user attribute packet (tag 17, e.g. a photo), kept as read. */
class AttributePacket extends Packet {
    AttributePacket() {
        setTag(17, false);
    }

    @Override
    protected void readBody() {
    }

    @Override
    protected void writeBody(StringEditor out) {
    }
}
