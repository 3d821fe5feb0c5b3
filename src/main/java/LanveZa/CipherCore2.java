package LanveZa;

import org.bouncycastle.crypto.engines.CAST5Engine;

/** CAST-128 (CAST5) block primitives: 16 masking keys, 16 rotation keys, 12 or 16 rounds (Bouncy Castle's key schedule and S-boxes). */
class CipherCore2 extends CAST5Engine {
  private static final CipherCore2 F = new CipherCore2();

  static int expandKey(byte[] key, int[] km, byte[] kr) {
    CipherCore2 c = new CipherCore2();
    c.setKey(key);
    for (int i = 0; i < 16; i++) {
      km[i] = c._Km[i + 1];
      kr[i] = (byte) c._Kr[i + 1];
    }
    return key.length <= 10 ? 12 : 16;
  }

  private static int round(int i, int d, int[] km, byte[] kr) {
    return i % 3 == 0 ? F.F1(d, km[i], kr[i]) : i % 3 == 1 ? F.F2(d, km[i], kr[i]) : F.F3(d, km[i], kr[i]);
  }

  static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
    int l = F.BytesTo32bits(block, 0), r = F.BytesTo32bits(block, 4);
    for (int i = 0; i < rounds; i++) {
      int t = r;
      r = l ^ round(i, r, km, kr);
      l = t;
    }
    F.Bits32ToBytes(r, block, 0);
    F.Bits32ToBytes(l, block, 4);
  }

  static void decryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
    int l = F.BytesTo32bits(block, 0), r = F.BytesTo32bits(block, 4);
    for (int i = rounds - 1; i >= 0; i--) {
      int t = r;
      r = l ^ round(i, r, km, kr);
      l = t;
    }
    F.Bits32ToBytes(r, block, 0);
    F.Bits32ToBytes(l, block, 4);
  }
}
