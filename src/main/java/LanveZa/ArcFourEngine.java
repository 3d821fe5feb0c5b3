package LanveZa;

import java.util.Arrays;

/** RC4 (arcfour) spec: stream cipher over Rc4's key schedule, 8 to 2048-bit keys; encryptor and decryptor are alike. */
public class ArcFourEngine extends SymmetricCipher {
  public ArcFourEngine() {
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(8, 2048, 8) };
    legalBlockSizes = new KeySizeRange[] { new KeySizeRange(8, 8, 0) };
    blockSize = 8;
    keySize = 128;
    mode = 2;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    int[] state = Rc4.keySchedule(key), indices = new int[2];
    CipherBase t = new CipherBase(null, 1, key.length, 2, 3) {
      @Override
      protected void processBypassBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] data = Arrays.copyOfRange(in, inOff, inOff + len);
        Rc4.crypt(data, state, indices);
        System.arraycopy(data, 0, out, outOff, len);
      }
    };
    t.bypass = true;
    return t;
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return createEncryptor(key, iv);
  }
}
