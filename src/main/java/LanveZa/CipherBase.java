package LanveZa;

import java.util.Arrays;

/**
 * Block transform over a block primitive (the subclass's hook transforms {@code block} in place).
 * Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB (full-block feedback, any length). Padding: 1 PKCS7, 2 zeros, 3 none,
 * 4 ANSI X9.23, 5 ISO 10126. A subclass that encrypts sets {@code encrypting}.
 */
class CipherBase extends AbstractBlockCipher {
  protected byte[] block;
  protected int mode, operation;
  protected boolean encrypting = false;
  protected boolean keySet, initialized, keyReady, cipherReady, keyLoaded, canEncrypt, canDecrypt,
      canReuseTransform, canTransformMultipleBlocks, cbcMode, paddingEnabled, chainBlocks, padBlocks;
  private byte[] register, stream, fed;
  private int used, segment;

  CipherBase() {
    this(null, 8, 8, 2, 1);
  }

  CipherBase(byte[] iv, int blockSize, int keySize, int mode, int padding) {
    super(iv, blockSize, keySize, mode, padding);
    this.mode = this.operation = mode;
    block = buffer;
    if (iv != null && iv.length != blockSize && mode != 2)
      throw new CryptoException("Specified initialization vector (IV) does not match the block size for this algorithm.");
    stream = new byte[blockSize];
    fed = new byte[blockSize];
    segment = blockSize;
    restart();
  }

  private void restart() {
    register = iv == null ? new byte[blockSize] : Arrays.copyOf(iv, blockSize);
    used = -1;
  }

  /** Feedback of the OFB/CFB modes in bits, whole bytes up to the block (default): the register moves on by that much. */
  protected void setFeedbackSize(int bits) {
    if (bits < 8 || bits % 8 != 0 || bits > blockSize * 8)
      throw new CryptoException("Specified feedback size is not valid for this algorithm.");
    segment = bits / 8;
  }

  // OFB/CFB: shifts the last segment's feedback into the register (but at the start: the IV), then encrypts it.
  private void nextSegment() throws Exception {
    if (used >= 0) {
      System.arraycopy(register, segment, register, 0, blockSize - segment);
      System.arraycopy(fed, 0, register, blockSize - segment, segment);
    }
    System.arraycopy(register, 0, block, 0, blockSize);
    transform();
    System.arraycopy(block, 0, stream, 0, blockSize);
    used = 0;
  }

  protected void transform() throws Exception {
    processBlock();
  }

  protected void processBlock() throws Exception {
    transformBlock();
  }

  protected void transformBlock() throws Exception {
    throw new CryptoException("No block primitive.");
  }

  // mode 2: ECB
  protected void encryptBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    for (int i = 0; i < len; i += blockSize) {
      System.arraycopy(in, inOff + i, block, 0, blockSize);
      transform();
      System.arraycopy(block, 0, out, outOff + i, blockSize);
    }
  }

  // mode 1: CBC
  protected void decryptBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    byte[] saved = new byte[blockSize];
    for (int i = 0; i < len; i += blockSize) {
      System.arraycopy(in, inOff + i, saved, 0, blockSize);
      for (int j = 0; j < blockSize; j++) block[j] = encrypting ? (byte) (saved[j] ^ register[j]) : saved[j];
      transform();
      for (int j = 0; j < blockSize; j++) {
        out[outOff + i + j] = encrypting ? block[j] : (byte) (block[j] ^ register[j]);
        register[j] = encrypting ? block[j] : saved[j];
      }
    }
  }

  // mode 3: OFB
  protected void processCfbBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    for (int i = 0; i < len; i++) {
      if (used < 0 || used == segment) nextSegment();
      fed[used] = stream[used];
      out[outOff + i] = (byte) (in[inOff + i] ^ stream[used++]);
    }
  }

  // mode 4: CFB
  protected void processOfbBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    for (int i = 0; i < len; i++) {
      if (used < 0 || used == segment) nextSegment();
      byte b = in[inOff + i];
      out[outOff + i] = (byte) (b ^ stream[used]);
      fed[used++] = encrypting ? out[outOff + i] : b;
    }
  }

  protected void processBypassBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    System.arraycopy(in, inOff, out, outOff, len);
  }

  /** Transforms the last (or only) part of the data: pads when encrypting, checks and strips padding when decrypting; then starts over from the IV. */
  public byte[] doFinal(byte[] in, int off, int len) throws Exception {
    try {
      return finalBlock(in, off, len);
    } finally {
      restart();
    }
  }

  private byte[] finalBlock(byte[] in, int off, int len) throws Exception {
    if (bypass || cipherMode == 3 || cipherMode == 4) {
      byte[] out = new byte[len];
      processBytes(in, off, len, out, 0);
      return out;
    }
    int rest = len % blockSize;
    if (encrypting) {
      int n = paddingMode == 3 ? len : paddingMode == 2 ? len + (blockSize - rest) % blockSize : len + blockSize - rest;
      if (n % blockSize != 0)
        throw new CryptoException("Length of the data to encrypt is invalid.");
      byte[] buf = Arrays.copyOf(Arrays.copyOfRange(in, off, off + len), n);
      if (paddingMode == 5) System.arraycopy(CryptoHelper.randomBytes(n - len), 0, buf, len, n - len);
      for (int i = len; i < n; i++)
        if (paddingMode == 1 || i == n - 1 && paddingMode != 2) buf[i] = (byte) (n - len);
      processBlocks(buf, 0, n, buf, 0);
      return buf;
    }
    if (rest != 0)
      throw new CryptoException("Length of the data to decrypt is invalid.");
    byte[] buf = Arrays.copyOfRange(in, off, off + len);
    processBlocks(buf, 0, len, buf, 0);
    if (paddingMode == 2 || paddingMode == 3) return buf;
    int p = len == 0 ? 0 : buf[len - 1] & 0xff;
    boolean ok = p > 0 && p <= blockSize;
    for (int i = len - p; ok && i < len - 1; i++)
      if (paddingMode == 1 && buf[i] != p || paddingMode == 4 && buf[i] != 0) ok = false;
    if (!ok)
      throw new CryptoException("Padding is invalid and cannot be removed.");
    return Arrays.copyOf(buf, len - p);
  }
}
