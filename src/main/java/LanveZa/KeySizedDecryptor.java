package LanveZa;

/** Triple-DES decryptor paired with KeySizedCipherImpl (which uses the inverse primitive in OFB/CFB too). */
class KeySizedDecryptor extends CipherBase {
  private int[] subKeys;

  KeySizedDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    subKeys = BlockCipherCore.expandKey(key);
  }

  @Override
  protected void transform() throws Exception {
    BlockCipherCore.decryptBlock(block, subKeys);
  }
}
