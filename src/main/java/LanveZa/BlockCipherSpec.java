package LanveZa;

/**
 *
 * Block cipher service provider implementation.
 *
 */
public class BlockCipherSpec extends SymmetricCipher {
  /**
   * This field hides the inherited padding. The constructor sets super.padding, while this one
   * stays 0 unless setPadding is called.
   */
  private int tagSize = 0;
  private int padding = 0;

  /**
   * Creates the spec with default parameters.
   */
  public BlockCipherSpec() {
    // Only a 128-bit key and a 64-bit block are accepted; each range has a zero step.
    legalKeySizes = new KeySizeRange[] {
        new KeySizeRange(128, 128, 0)
    };
    legalBlockSizes = new KeySizeRange[] {
        new KeySizeRange(64, 64, 0)
    };
    tagSize = 64;
    blockSize = 64;
    feedbackSize = 64;
    keySize = 128;
    mode = 1;
    super.padding = 1;
  }

  /**
   * Generate encryption key.
   *
   * @throws CryptoException if there is an error generation of key.
   */
  @Override
  public void generateKey() throws CryptoException {
    // keySize is in bits, so 128 / 8 gives 16 random key bytes.
    setKey(CryptoHelper.randomBytes(keySize / 8));
  }

  /**
   * Generate decryption key.
   *
   * @throws CryptoException if there is an error generation of key.
   */
  @Override
  public void generateIV() throws CryptoException {
    // The IV length follows feedbackSize: 64 bits gives 8 random bytes.
    setIV(CryptoHelper.randomBytes(feedbackSize / 8));
  }

  /**
   * Sets the size of the tag.
   *
   * @param tagSize size of tag.
   */
  public void setTagSize(int tagSize) {
    this.tagSize = tagSize;
  }

  /**
   * Sets padding for encryption.
   *
   * @param padding padding type.
   */
  public void setPadding(int padding) {
    this.padding = padding;
  }

  /**
   * Creates new instance of encryptor.
   *
   * @param key encryption key
   * @param tag tag
   * @return encryptor instance.
   * @throws CryptoException
   */
  @Override
  public Cipher newEncryptor(byte[] key, byte[] tag) throws CryptoException {
    // Both paddings are passed: the inherited one, set to 1 in the constructor, and this class's
    // own.
    return new BlockEncryptor(key, tag, mode, super.padding,
        tagSize, padding);
  }

  /**
   * Creates new instance of decryptor.
   *
   * @param key encryption key
   * @param tag tag
   * @return decryptor instance.
   * @throws CryptoException
   */
  @Override
  public Cipher newDecryptor(byte[] key, byte[] tag)
      throws CryptoException {
    return new BlockDecryptor(key, tag, mode, super.padding,
        tagSize, padding);
  }
}
