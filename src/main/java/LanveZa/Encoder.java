package LanveZa;

interface Encoder {
    void encode(long value, byte[] data, int offset, int count);

    long decode(byte[] data, int offset, int count);
}
