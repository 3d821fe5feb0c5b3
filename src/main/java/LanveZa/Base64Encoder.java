package LanveZa;

/** Base64 for MIME bodies: lines of 76 characters. */
class Base64Encoder {
    byte[] encode(byte[] data, int offset, int length) {
        return java.util.Base64.getMimeEncoder().encode(Base64.copyRange(data, offset, length));
    }

    private final ByteQueue pending = new ByteQueue();

    /** Decodes base64 text given in chunks; an incomplete group waits for the next chunk. */
    byte[] decode(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            int c = data[i];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=')
                pending.appendByte(c);
        }
        int n = pending.size() / 4 * 4;
        byte[] out = Base64.decode(1, pending.copyRange(0, n));
        pending.removeRange(0, n);
        return out;
    }
}
