package LanveZa;

import org.bouncycastle.crypto.engines.DESEngine;

/** DES and triple-DES (EDE, 2 or 3 keys) block primitives over Bouncy Castle's DES key schedule and round function. */
class BlockCipherCore extends DESEngine {
  private static final BlockCipherCore DES = new BlockCipherCore();

  /** Encryption schedules of one key (8 bytes: 32 words) or of k1, k2, k3 (16 or 24 bytes: 96 words). */
  static int[] expandKey(byte[] key) {
    if (key.length == 8) {
      int[] ks = new int[32];
      expandKey(key, 0, ks);
      return ks;
    }
    if (key.length != 16 && key.length != 24)
      throw new CryptoException("Invalid DES key length: " + key.length + " bytes.");
    int[] ks = new int[96], part = new int[32];
    for (int i = 0; i < 3; i++) {
      expandKey(key, i == 2 && key.length == 16 ? 0 : 8 * i, part);
      System.arraycopy(part, 0, ks, 32 * i, 32);
    }
    return ks;
  }

  static void expandKey(byte[] key, int offset, int[] ks) {
    byte[] k = new byte[8];
    System.arraycopy(key, offset, k, 0, 8);
    System.arraycopy(DES.generateWorkingKey(true, k), 0, ks, 0, 32);
  }

  private static void des(byte[] block, int[] ks, int part, boolean forward) {
    int[] k = new int[32];
    for (int i = 0; i < 32; i += 2) {
      int j = forward ? i : 30 - i;
      k[i] = ks[32 * part + j];
      k[i + 1] = ks[32 * part + j + 1];
    }
    DES.desFunc(k, block, 0, block, 0);
  }

  static void encryptBlock(byte[] block, int[] ks) {
    des(block, ks, 0, true);
    if (ks.length == 96) {
      des(block, ks, 1, false);
      des(block, ks, 2, true);
    }
  }

  static void decryptBlock(byte[] block, int[] ks) {
    if (ks.length == 96) {
      des(block, ks, 2, false);
      des(block, ks, 1, true);
    }
    des(block, ks, 0, false);
  }
}
