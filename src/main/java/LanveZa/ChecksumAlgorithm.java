package LanveZa;

interface ChecksumAlgorithm {
    void updateChecksum(byte[] data, int offset, int length);

    long getChecksum();
}
