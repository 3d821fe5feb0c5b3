package LanveZa;

public class CipherSpec extends SymmetricCipher {
  public CipherSpec() {
      super();

      legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
      legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
      blockSize = 64;
      ivSize = 64;
      keySize = 128;
      mode = 1;
      padding = 1;
  }

  @Override
  public CipherTransform newEncryptor(byte[] key, byte[] iv) throws CryptoException {
      return new BlockEncryptor(key, iv, mode, padding);
  }

  @Override
  public CipherTransform newDecryptor(byte[] key, byte[] iv) throws CryptoException {
      return new BlockDecryptor(key, iv, mode, padding);
  }

  @Override
  public void generateKey() throws CryptoException {
      byte[] key = CryptoHelper.randomBytes(keySize / 8);
      setKey(key);
  }

  @Override
  public void generateIV() throws CryptoException {
      byte[] iv = CryptoHelper.randomBytes(ivSize / 8);
      setIV(iv);
  }

  @Override
  public void setKey(byte[] key) throws CryptoException {
      super.setKey(key);
  }
}
