package LanveZa;

import java.math.BigInteger;

/** Blowfish block primitives; the initial P-array and S-boxes are the hex digits of pi, computed once. */
class BlowfishCipher {
  private static final int[] PI = piWords(18 + 4 * 256);

  private static int[] piWords(int n) {
    int bits = n * 32 + 64;
    BigInteger one = BigInteger.ONE.shiftLeft(bits);
    BigInteger pi = atan(one, 5).shiftLeft(4).subtract(atan(one, 239).shiftLeft(2));
    BigInteger frac = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
    int[] w = new int[n];
    for (int i = 0; i < n; i++) w[i] = frac.shiftRight(32 * (n - 1 - i)).intValue();
    return w;
  }

  private static BigInteger atan(BigInteger one, int x) {
    BigInteger term = one.divide(BigInteger.valueOf(x)), sum = term, x2 = BigInteger.valueOf((long) x * x);
    for (int k = 1; term.signum() != 0; k++) {
      term = term.divide(x2);
      BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
      sum = (k & 1) == 1 ? sum.subtract(t) : sum.add(t);
    }
    return sum;
  }

  private static int f(int x, int[] s0, int[] s1, int[] s2, int[] s3) {
    return ((s0[x >>> 24] + s1[(x >>> 16) & 0xff]) ^ s2[(x >>> 8) & 0xff]) + s3[x & 0xff];
  }

  private static int readInt(byte[] b, int o) {
    return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | b[o + 3] & 0xff;
  }

  private static void writeInt(int v, byte[] b, int o) {
    b[o] = (byte) (v >>> 24);
    b[o + 1] = (byte) (v >>> 16);
    b[o + 2] = (byte) (v >>> 8);
    b[o + 3] = (byte) v;
  }

  static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int[][] s = {s0, s1, s2, s3};
    System.arraycopy(PI, 0, p, 0, 18);
    for (int i = 0; i < 4; i++) System.arraycopy(PI, 18 + 256 * i, s[i], 0, 256);
    for (int i = 0, j = 0; i < 18; i++) {
      int d = 0;
      for (int k = 0; k < 4; k++) d = d << 8 | key[j++ % key.length] & 0xff;
      p[i] ^= d;
    }
    byte[] b = new byte[8];
    for (int t = -1; t < 4; t++) {
      int[] box = t < 0 ? p : s[t];
      for (int i = 0; i < box.length; i += 2) {
        encryptBlock(b, p, s0, s1, s2, s3);
        box[i] = readInt(b, 0);
        box[i + 1] = readInt(b, 4);
      }
    }
  }

  static void encryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int l = readInt(block, 0), r = readInt(block, 4);
    for (int i = 0; i < 16; i += 2) {
      l ^= p[i];
      r ^= f(l, s0, s1, s2, s3) ^ p[i + 1];
      l ^= f(r, s0, s1, s2, s3);
    }
    writeInt(r ^ p[17], block, 0);
    writeInt(l ^ p[16], block, 4);
  }

  static void decryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int l = readInt(block, 0), r = readInt(block, 4);
    for (int i = 17; i > 1; i -= 2) {
      l ^= p[i];
      r ^= f(l, s0, s1, s2, s3) ^ p[i - 1];
      l ^= f(r, s0, s1, s2, s3);
    }
    writeInt(r ^ p[0], block, 0);
    writeInt(l ^ p[1], block, 4);
  }
}
