package LanveZa;

/** IDEA encryptor: 8-byte blocks over IdeaEngine's primitives. */
class BlockEncryptor extends CipherBase {
  private short[] subKeys = new short[52];

  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 16, mode, padding);
    IdeaEngine.expandKey(key, subKeys);
    encrypting = true;
  }

  @Override
  protected void transform() throws Exception {
    IdeaEngine.cipherBlock(block, subKeys);
  }
}
