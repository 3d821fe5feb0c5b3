package LanveZa;

/** IDEA encryptor: 8-byte blocks over IdeaEngine's primitives. */
class BlockEncryptor extends CipherBase {
  private short[] subKeys = new short[52];

  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 16, mode, padding);
    IdeaEngine.expandKey(key, subKeys);
    encrypting = true;
  }

  /** BlockCipherSpec's: tagSize is the OFB/CFB feedback in bits; a padding other than 0 overrides paddingMode. */
  BlockEncryptor(byte[] key, byte[] tag, int mode, int paddingMode, int tagSize, int padding) {
    this(key, tag, mode, padding != 0 ? padding : paddingMode);
    setFeedbackSize(tagSize);
  }

  @Override
  protected void transform() throws Exception {
    IdeaEngine.cipherBlock(block, subKeys);
  }
}
