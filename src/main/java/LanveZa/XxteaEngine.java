package LanveZa;

/** XXTEA (corrected block TEA) spec: 128-bit key, applied to each 64-bit block (two words, 32 rounds). */
public class XxteaEngine extends SymmetricCipher {
  private static final int DELTA = 0x9e3779b9;

  public XxteaEngine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    keySize = 128;
  }

  private static int mx(int sum, int y, int z, int p, int e, int[] k) {
    return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
  }

  static void crypt(byte[] block, int[] k, boolean encrypt) {
    int[] v = new int[2];
    for (int i = 0; i < 8; i++) v[i / 4] = v[i / 4] << 8 | block[i] & 0xff;
    int n = 2, rounds = 6 + 52 / n, sum = encrypt ? 0 : rounds * DELTA, y, z;
    for (; rounds > 0; rounds--) {
      if (encrypt) {
        sum += DELTA;
        int e = sum >>> 2 & 3;
        y = v[1]; z = v[1];
        z = v[0] += mx(sum, y, z, 0, e, k);
        y = v[0];
        v[1] += mx(sum, y, z, 1, e, k);
      } else {
        int e = sum >>> 2 & 3;
        z = v[0]; y = v[0];
        y = v[1] -= mx(sum, y, z, 1, e, k);
        z = v[1];
        v[0] -= mx(sum, y, z, 0, e, k);
        sum -= DELTA;
      }
    }
    for (int i = 0; i < 8; i++) block[i] = (byte) (v[i / 4] >>> (24 - 8 * (i % 4)));
  }

  private CryptoTransform transform(byte[] key, byte[] iv, boolean encrypt) {
    int[] k = new int[4];
    XteaCore.loadKey(key, k);
    CipherBase t = new CipherBase(iv, 8, 8, mode, padding) {
      @Override
      protected void transform() {
        crypt(block, k, encrypt || mode == 3 || mode == 4);
      }
    };
    t.encrypting = encrypt;
    return t;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return transform(key, iv, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return transform(key, iv, false);
  }
}
