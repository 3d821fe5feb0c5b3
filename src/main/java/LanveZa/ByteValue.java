package LanveZa;

/** A byte array held by reference, empty when cleared. */
class ByteValue {
    private byte[] value = new byte[0];

    byte[] getBytes() { return value; }

    void setBytes(byte[] b) { value = b == null ? new byte[0] : b.clone(); }

    void clear() { value = new byte[0]; }
}
