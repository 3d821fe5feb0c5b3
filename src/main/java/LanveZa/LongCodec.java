package LanveZa;

abstract class LongCodec {

    public abstract void encodeLong(long value, byte[] buffer, int position, int size);

    public abstract long decodeLong(byte[] buffer, int position, int size);
}
