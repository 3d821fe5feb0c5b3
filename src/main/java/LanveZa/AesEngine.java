package LanveZa;

/** AES (Rijndael, 128-bit block, keys of 4 to 8 words) block primitives over an int[] key schedule. */
class AesEngine {
  private static final int[] S = new int[256], SI = new int[256];

  static {
    int p = 1, q = 1;
    do {
      p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
      q ^= q << 1;
      q ^= q << 2;
      q ^= q << 4;
      q &= 0xff;
      if ((q & 0x80) != 0) q ^= 0x09;
      int x = q ^ rotl(q, 1) ^ rotl(q, 2) ^ rotl(q, 3) ^ rotl(q, 4);
      S[p] = (x ^ 0x63) & 0xff;
      SI[S[p]] = p;
    } while (p != 1);
    S[0] = 0x63;
    SI[0x63] = 0;
  }

  private static int rotl(int x, int n) {
    return ((x << n) | (x >>> (8 - n))) & 0xff;
  }

  private static int mul(int a, int b) {
    int r = 0;
    for (; b != 0; b >>>= 1, a = ((a << 1) ^ ((a & 0x80) != 0 ? 0x1b : 0)) & 0xff)
      if ((b & 1) != 0) r ^= a;
    return r;
  }

  private static int subWord(int w) {
    return S[w >>> 24] << 24 | S[(w >>> 16) & 0xff] << 16 | S[(w >>> 8) & 0xff] << 8 | S[w & 0xff];
  }

  /** Fills both schedules (the inverse cipher uses the same words) and returns the round count. */
  static int expandKey(byte[] key, int[] encKey, int[] decKey) {
    int nk = key.length / 4;
    if (key.length % 4 != 0 || nk < 4 || nk > 8)
      throw new CryptoException("Invalid AES key length: " + key.length + " bytes.");
    int rounds = nk + 6, rcon = 1;
    for (int i = 0; i < 4 * (rounds + 1); i++) {
      int w;
      if (i < nk) {
        w = (key[4 * i] & 0xff) << 24 | (key[4 * i + 1] & 0xff) << 16 | (key[4 * i + 2] & 0xff) << 8 | key[4 * i + 3] & 0xff;
      } else {
        w = encKey[i - 1];
        if (i % nk == 0) {
          w = subWord(w << 8 | w >>> 24) ^ rcon << 24;
          rcon = mul(rcon, 2);
        } else if (nk > 6 && i % nk == 4) {
          w = subWord(w);
        }
        w ^= encKey[i - nk];
      }
      encKey[i] = decKey[i] = w;
    }
    return rounds;
  }

  private static void addRoundKey(byte[] s, int[] w, int round) {
    for (int c = 0; c < 4; c++)
      for (int r = 0; r < 4; r++)
        s[4 * c + r] ^= w[4 * round + c] >>> (24 - 8 * r);
  }

  private static void subShift(byte[] s, int[] box, boolean inverse) {
    byte[] t = s.clone();
    for (int c = 0; c < 4; c++)
      for (int r = 0; r < 4; r++)
        s[4 * (inverse ? (c + r) % 4 : c) + r] = (byte) box[t[4 * (inverse ? c : (c + r) % 4) + r] & 0xff];
  }

  private static void mixColumns(byte[] s, int a, int b, int c, int d) {
    for (int i = 0; i < 16; i += 4) {
      int s0 = s[i] & 0xff, s1 = s[i + 1] & 0xff, s2 = s[i + 2] & 0xff, s3 = s[i + 3] & 0xff;
      s[i] = (byte) (mul(s0, a) ^ mul(s1, b) ^ mul(s2, c) ^ mul(s3, d));
      s[i + 1] = (byte) (mul(s0, d) ^ mul(s1, a) ^ mul(s2, b) ^ mul(s3, c));
      s[i + 2] = (byte) (mul(s0, c) ^ mul(s1, d) ^ mul(s2, a) ^ mul(s3, b));
      s[i + 3] = (byte) (mul(s0, b) ^ mul(s1, c) ^ mul(s2, d) ^ mul(s3, a));
    }
  }

  static void encryptBlock(byte[] block, int[] w, int rounds) {
    addRoundKey(block, w, 0);
    for (int round = 1; round <= rounds; round++) {
      subShift(block, S, false);
      if (round < rounds) mixColumns(block, 2, 3, 1, 1);
      addRoundKey(block, w, round);
    }
  }

  static void decryptBlock(byte[] block, int[] w, int rounds) {
    addRoundKey(block, w, rounds);
    for (int round = rounds - 1; round >= 0; round--) {
      subShift(block, SI, true);
      addRoundKey(block, w, round);
      if (round > 0) mixColumns(block, 14, 11, 13, 9);
    }
  }
}
