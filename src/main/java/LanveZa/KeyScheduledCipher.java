/*
 * Block transform whose constructor expands the key once into round keys and a round count. Each
 * transformBlock call encrypts the shared block buffer in place with them.
 */
package LanveZa;

class KeyScheduledCipher extends CipherBase {
  private int[] roundKeys = new int[64];
  private int Nr = 10;

  KeyScheduledCipher(byte[] key, byte[] gcmData, int cipherMode, int blockAlignment) {
    super(gcmData, 16, 16, cipherMode, blockAlignment);
    // The round count returned by the expansion depends on the key.
    Nr = AesEngine.expandKey(key, roundKeys, new int[64]);
    this.canReuseTransform = true;
    this.canTransformMultipleBlocks = true;
    this.encrypting = true;
  }

  @Override
  protected void transformBlock() throws Exception {
    AesEngine.encryptBlock(this.block, roundKeys, Nr);
  }
}
