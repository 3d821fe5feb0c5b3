package LanveZa;

/*
 *  Blowfish block transform with 8-byte blocks.
 */
class CbcDecryptor extends CipherBase
{
  private int[] pBox = new int[18];
  private int[] sBox0 = new int[256];
  private int[] sBox1 = new int[256];
  private int[] sBox2 = new int[256];
  private int[] sBox3 = new int[256];

  /*
   *  Initializes the object.
   */
  CbcDecryptor(byte[] key, byte[] iv, int offset, int length)
  {
    // initialize the base class
    super(iv, 8, 8, offset, length);
    // The key is expanded once here into pBox and the four S-boxes, which every later transform
    // call reads.
    BlowfishCipher.expandKey(key, pBox, sBox0, sBox1, sBox2, sBox3);
    cbcMode = true;
    paddingEnabled = true;
  }

  /*
   *  Transforms a single block using the expanded key.
   */
  @Override
  protected void transform() throws Exception
  {
    // Modes 3 and 4 run the forward block transform; every other mode runs the inverse.
    if (mode == 4 || mode == 3)
      BlowfishCipher.encryptBlock(block, pBox, sBox0, sBox1, sBox2, sBox3);
    else
      BlowfishCipher.decryptBlock(block, pBox, sBox0, sBox1, sBox2, sBox3);
  }
}
