package LanveZa;

/** Keccak sponge with SHA-3 padding: subclasses set outputBits and rateBytes, then init(). */
public abstract class DigestBase implements Cloneable {
  private static final long[] RC = new long[24];
  private static final int[] ROT = new int[25];

  static {
    int r = 1;
    for (int i = 0; i < 24; i++)
      for (int j = 0; j < 7; j++) {
        if ((r & 1) != 0) RC[i] ^= 1L << ((1 << j) - 1);
        r = (r & 0x80) != 0 ? (r << 1) ^ 0x171 : r << 1;
      }
    for (int t = 0, x = 1, y = 0; t < 24; t++) {
      ROT[x + 5 * y] = ((t + 1) * (t + 2) / 2) % 64;
      int nx = y;
      y = (2 * x + 3 * y) % 5;
      x = nx;
    }
  }

  protected int outputBits = 0;
  protected int rateBytes = 0;
  private long[] state;
  private byte[] queue;
  private int queued;

  public void init() {
    state = new long[25];
    queue = new byte[rateBytes];
    queued = 0;
  }

  protected void copyTo(DigestBase other) {
    other.outputBits = outputBits;
    other.rateBytes = rateBytes;
    other.state = state.clone();
    other.queue = queue.clone();
    other.queued = queued;
  }

  public void update(byte[] data, int offset, int length) {
    for (int i = 0; i < length; i++) {
      queue[queued++] = data[offset + i];
      if (queued == rateBytes) absorb();
    }
  }

  public byte[] doFinal() {
    java.util.Arrays.fill(queue, queued, rateBytes, (byte) 0);
    queue[queued] ^= 0x06;
    queue[rateBytes - 1] ^= (byte) 0x80;
    absorb();
    byte[] out = new byte[outputBits / 8];
    for (int i = 0; i < out.length; i++) {
      if (i > 0 && i % rateBytes == 0) permute(state);
      out[i] = (byte) (state[(i % rateBytes) / 8] >>> (8 * (i % 8)));
    }
    init();
    return out;
  }

  private void absorb() {
    for (int i = 0; i < rateBytes; i++) state[i / 8] ^= (queue[i] & 0xffL) << (8 * (i % 8));
    permute(state);
    queued = 0;
  }

  private static void permute(long[] a) {
    long[] b = new long[25], c = new long[5];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 25; y += 5) a[x + y] ^= d;
      }
      for (int x = 0; x < 5; x++)
        for (int y = 0; y < 5; y++) b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROT[x + 5 * y]);
      for (int i = 0; i < 25; i++) a[i] = b[i] ^ (~b[(i / 5) * 5 + (i + 1) % 5] & b[(i / 5) * 5 + (i + 2) % 5]);
      a[0] ^= RC[round];
    }
  }
}
