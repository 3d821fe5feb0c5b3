/*
 * Computes an Adler-32 checksum incrementally; each updateChecksum call folds more bytes into the
 * two running sums, and reading the value never resets them.
 */
package LanveZa;

public class Adler32 implements ChecksumAlgorithm {
    int divisor = 65521;
    int A = 1;
    int B = 0;

    public void updateChecksum(byte[] data, int offset, int length) {
        for(int i = offset; i < offset + length; ++i) {
            // Masking with 255 makes negative Java bytes count as unsigned 0 to 255.
            this.A = (this.A + (data[i] & 255)) % this.divisor;
            this.B = (this.B + this.A) % this.divisor;
        }

    }

    public long getChecksum() {
        return ((long)this.B << 16) + (long)this.A;
    }

    public byte[] toBytes() {
        long checksum = this.getChecksum();
        byte[] bytes = new byte[4];

        for(int i = 0; i < 4; ++i) {
            // Big-endian order: i = 0 shifts by 24, so the high byte of B comes first.
            bytes[i] = (byte)((int)(checksum >> 24 - 8 * i & 255L));
        }

        return bytes;
    }
}
