package LanveZa;

class Crc {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    /** One CRC-32 step over a pre/post-conditioned register (as PKZIP's key update uses it). */
    static int update(int crc, byte b) {
        return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }
}
