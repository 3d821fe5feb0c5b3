package LanveZa;

/** Triple-DES decryptor: the inverse primitive in CBC/ECB, the forward one in OFB/CFB. */
class KeySizedDecryptor extends CipherBase {
  private int[] subKeys;

  KeySizedDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    subKeys = BlockCipherCore.expandKey(key);
  }

  @Override
  protected void transform() throws Exception {
    if (mode == 4 || mode == 3)
      BlockCipherCore.encryptBlock(block, subKeys);
    else
      BlockCipherCore.decryptBlock(block, subKeys);
  }
}
