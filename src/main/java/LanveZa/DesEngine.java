package LanveZa;

/** DES spec: 64-bit key and block; TeaCbcEngine encrypts, Rc5Cipher decrypts. */
public class DesEngine extends SymmetricCipher {
  public DesEngine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    keySize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return new TeaCbcEngine(key, iv, mode, padding);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new Rc5Cipher(key, iv, mode, padding);
  }
}
