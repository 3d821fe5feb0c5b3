package LanveZa;

/** WinZip AES counter mode: AES of a little-endian block counter starting at 1; each call starts a new block. */
class AesCtrEngine {
  private final int[] schedule = new int[64];
  private final int rounds;
  private long counter = 0;

  AesCtrEngine(byte[] key) {
    rounds = AesEngine.expandKey(key, schedule, new int[64]);
  }

  int getBlockSize() {
    return 16;
  }

  void crypt(byte[] data) {
    process(data, 0, data.length);
  }

  void process(byte[] data, int offset, int length) {
    byte[] stream = new byte[16];
    for (int i = 0; i < length; i++) {
      if (i % 16 == 0) {
        java.util.Arrays.fill(stream, (byte) 0);
        counter++;
        for (int j = 0; j < 8; j++) stream[j] = (byte) (counter >>> (8 * j));
        AesEngine.encryptBlock(stream, schedule, rounds);
      }
      data[offset + i] ^= stream[i % 16];
    }
  }
}
