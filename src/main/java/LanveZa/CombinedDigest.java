/*
 * Computes a 288-bit digest made of an MD5 hash followed by a SHA-1 hash of the same input. Each
 * update feeds the same bytes to both inner digests. digest finishes both and joins their results.
 */
package LanveZa;

public class CombinedDigest extends HashAlgorithm {

    private HashAlgorithm firstDigest;
    private HashAlgorithm secondDigest;

    @Override
    protected void update(byte[] data, int offset, int length) throws HashingException {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        this.firstDigest.transformBlock(data, offset, length, data, offset);
        this.secondDigest.transformBlock(data, offset, length, data, offset);
    }

    @Override
    protected byte[] digest() throws HashingException {
        byte[] empty = new byte[0];
        // An empty final block finishes each inner digest before its hashValue is read.
        this.firstDigest.transformFinalBlock(empty, 0, empty.length);
        this.secondDigest.transformFinalBlock(empty, 0, empty.length);
        byte[] firstHash = this.firstDigest.hashValue;
        byte[] secondHash = this.secondDigest.hashValue;
        // 288 / 8 gives 36 bytes. The 16-byte MD5 value fills bytes 0 to 15 and the 20-byte SHA-1
        // value fills bytes 16 to 35.
        this.hashValue = new byte[this.hashSizeBits / 8];
        System.arraycopy(firstHash, 0, this.hashValue, 0, firstHash.length);
        System.arraycopy(secondHash, 0, this.hashValue, firstHash.length, secondHash.length);
        return this.hashValue;
    }

    public CombinedDigest() {
        this.hashSizeBits = 288;
        try {
            init();
        } catch (Exception e) {
        }
    }

    @Override
    public void init() throws HashingException {
        this.firstDigest = HashAlgorithm.create("MD5");
        this.secondDigest = HashAlgorithm.create("SHA1");
    }
}
