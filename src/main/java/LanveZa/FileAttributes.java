package LanveZa;

/** DOS-style attribute bits: 1 read-only, 2 hidden, 4 system, 16 directory, 32 archive. */
class FileAttributes {
    private final int bits;

    FileAttributes(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    /** Numeric form ("34", "0x22"); throws NumberFormatException otherwise. */
    public static int parse(String s) {
        return Integer.decode(s.trim());
    }
}
