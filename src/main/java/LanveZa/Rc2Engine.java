package LanveZa;

import org.bouncycastle.crypto.engines.RC2Engine;

/** RC2 spec: 40 to 128-bit keys, 64-bit block. */
public class Rc2Engine extends SymmetricCipher {
  public Rc2Engine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(40, 128, 8) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    keySize = 128;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BcBlockTransform(new RC2Engine(), true, key, iv, mode, padding);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BcBlockTransform(new RC2Engine(), false, key, iv, mode, padding);
  }
}
