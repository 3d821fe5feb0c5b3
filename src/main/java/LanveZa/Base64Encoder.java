package LanveZa;

/** Base64 for MIME bodies: lines of 76 characters. */
class Base64Encoder {
    byte[] encode(byte[] data, int offset, int length) {
        return java.util.Base64.getMimeEncoder().encode(Base64.copyRange(data, offset, length));
    }
}
