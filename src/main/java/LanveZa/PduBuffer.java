package LanveZa;

/** An SMPP PDU: a 16-byte header (written when the PDU is sent) and the body, big-endian. */
class PduBuffer extends PacketBuffer2 {
    PduBuffer() {
        appendZeros(16);
    }

    /** A whole PDU as received; reading starts after the header. */
    PduBuffer(byte[] pdu) {
        super(pdu);
        position = 16;
    }

    void putTlv(int tag, byte[] value) {
        appendUnsignedShort(tag);
        appendUnsignedShort(value.length);
        appendBytes(value);
    }

    /** sm_length octet, then the message. */
    void putShortMessage(byte[] message) {
        appendByteValue(message.length);
        appendBytes(message);
    }

    byte[] getShortMessageBytes() {
        return readBytes(readByte() & 0xff);
    }

    String getShortMessage() {
        return Base64.toText(getShortMessageBytes());
    }

    void skip(int count) {
        position += count;
    }

    boolean hasMore() {
        return position < length;
    }
}
