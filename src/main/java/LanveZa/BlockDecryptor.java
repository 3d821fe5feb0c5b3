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

  @Override
  protected void transform() throws Exception {
    IdeaEngine.cipherBlock(block, subKeys);
  }
}
