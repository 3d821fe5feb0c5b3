package LanveZa;

/** Big-endian number encoding. */
class DefaultEncoder implements Encoder {
    public void encode(long value, byte[] data, int offset, int count) {
        StringUtils.writeLongBytes(value, data, offset, count);
    }

    public long decode(byte[] data, int offset, int count) {
        return Base64.readUnsigned(data, offset, count);
    }
}
