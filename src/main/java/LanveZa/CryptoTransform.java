package LanveZa;

/** A block or stream transform made by a SymmetricCipher (encryptor or decryptor). */
public interface CryptoTransform {
  int getBlockSize();

  int processBytes(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;

  byte[] doFinal(byte[] input, int inputOffset, int inputLength) throws Exception;
}
