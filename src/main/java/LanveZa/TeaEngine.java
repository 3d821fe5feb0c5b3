package LanveZa;

/** TEA spec: 128-bit key, 64-bit block, 32 rounds unless setRounds; XteaCore primitives, BlockCipherTransform decrypts. */
public class TeaEngine extends SymmetricCipher {
  public TeaEngine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    keySize = 128;
    rounds = 32;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    int[] keyWords = new int[4];
    XteaCore.loadKey(key, keyWords);
    CipherBase t = new CipherBase(iv, 8, 8, mode, padding) {
      @Override
      protected void transform() {
        XteaCore.encryptBlock(block, keyWords, rounds);
      }
    };
    t.encrypting = true;
    return t;
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BlockCipherTransform(key, iv, mode, padding, rounds);
  }
}
