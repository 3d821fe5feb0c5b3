package LanveZa;

/** IDEA decryptor: the inverse key schedule in CBC/ECB, the forward one in OFB/CFB. */
class BlockDecryptor extends CipherBase {
  private short[] subKeys = new short[52];

  BlockDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 16, mode, padding);
    if (mode == 4 || mode == 3)
      IdeaEngine.expandKey(key, subKeys);
    else
      IdeaEngine.computeDecryptKey(key, subKeys);
  }

  /** BlockCipherSpec's: tagSize is the OFB/CFB feedback in bits; a padding other than 0 overrides paddingMode. */
  BlockDecryptor(byte[] key, byte[] tag, int mode, int paddingMode, int tagSize, int padding) {
    this(key, tag, mode, padding != 0 ? padding : paddingMode);
    setFeedbackSize(tagSize);
  }

  @Override
  protected void transform() throws Exception {
    IdeaEngine.cipherBlock(block, subKeys);
  }
}
