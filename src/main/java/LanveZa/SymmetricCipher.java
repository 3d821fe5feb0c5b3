package LanveZa;

/** Symmetric algorithm settings (.NET SymmetricAlgorithm style): key, IV, sizes in bits, mode and padding. */
public class SymmetricCipher {
  protected KeySizeRange[] legalKeySizes = null;
  protected KeySizeRange[] legalBlockSizes = null;
  protected int blockSize = 64;
  protected int feedbackSize = 0;
  protected int ivSize = 0;
  protected int keySize = 0;
  protected int rounds = 0;
  protected int mode = 1;
  protected int padding = 1;
  protected byte[] keyValue = null;
  protected byte[] ivValue = null;

  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return newEncryptor(key, iv);
  }

  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return newDecryptor(key, iv);
  }

  public CryptoTransform newEncryptor(byte[] key, byte[] iv) throws CryptoException {
    throw new CryptoException("Transforms of " + getClass().getSimpleName() + " are not supported.");
  }

  public CryptoTransform newDecryptor(byte[] key, byte[] iv) throws CryptoException {
    throw new CryptoException("Transforms of " + getClass().getSimpleName() + " are not supported.");
  }

  public CryptoTransform createEncryptor() throws CryptoException {
    prepare();
    return createEncryptor(keyValue, ivValue);
  }

  public CryptoTransform createDecryptor() throws CryptoException {
    prepare();
    return createDecryptor(keyValue, ivValue);
  }

  private void prepare() throws CryptoException {
    if (keyValue == null) generateKey();
    if (ivValue == null && mode != 2) generateIV();
  }

  public void generateKey() throws CryptoException {
    setKey(CryptoHelper.randomBytes(keySize / 8));
  }

  public void generateIV() throws CryptoException {
    setIV(CryptoHelper.randomBytes(blockSize / 8));
  }

  public void setKey(byte[] key) throws CryptoException {
    if (legalKeySizes != null && !CryptoHelper.isValidKeySize(legalKeySizes, key.length * 8))
      CryptoHelper.throwInvalidKeySize(legalKeySizes);
    keyValue = key.clone();
    keySize = key.length * 8;
  }

  public void setIV(byte[] iv) throws CryptoException {
    ivValue = iv.clone();
  }

  public void setRounds(int rounds) { this.rounds = rounds; }

  public void setBlockSize(int size) {
    if (legalBlockSizes != null && !CryptoHelper.isValidKeySize(legalBlockSizes, size))
      throw new CryptoException("Invalid block size " + size + ".");
    blockSize = size;
  }

  public void setIvLength(int length) throws CryptoException {
    ivSize = length;
  }

  /** Sets odd parity on the 8 DES key bytes at offset. */
  static void adjustKeyBlock(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++)
      key[i] = (byte) ((key[i] & 0xfe) | ((Integer.bitCount(key[i] & 0xfe) & 1) ^ 1));
  }
}
