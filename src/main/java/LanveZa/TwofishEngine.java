package LanveZa;

/** Twofish spec: 128, 192 or 256-bit keys, 128-bit block. */
public class TwofishEngine extends SymmetricCipher {
  public TwofishEngine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    blockSize = 128;
    keySize = 256;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BcBlockTransform(new org.bouncycastle.crypto.engines.TwofishEngine(), true, key, iv, mode, padding);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BcBlockTransform(new org.bouncycastle.crypto.engines.TwofishEngine(), false, key, iv, mode, padding);
  }
}
