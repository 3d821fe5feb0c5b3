package LanveZa;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA1 with .NET-like block calls (process passes data through, finalUpdate ends the message). */
class HmacEngine {
  private final Mac mac;
  private final SecretKeySpec key;
  private byte[] hash = null;

  HmacEngine(byte[] key) throws CryptoException {
    try {
      this.mac = Mac.getInstance("HmacSHA1");
      this.key = new SecretKeySpec(key, "HmacSHA1");
    } catch (Exception e) {
      throw new CryptoException(CodedException.messageOf(e));
    }
  }

  void init() throws CryptoException {
    try {
      mac.init(key);
      hash = null;
    } catch (Exception e) {
      throw new CryptoException(CodedException.messageOf(e));
    }
  }

  int process(byte[] in, int offset, int length, byte[] out, int outOffset) {
    mac.update(in, offset, length);
    if (out != null && (out != in || outOffset != offset)) System.arraycopy(in, offset, out, outOffset, length);
    return length;
  }

  void finalUpdate(byte[] in, int offset, int length) {
    mac.update(in, offset, length);
    hash = mac.doFinal();
  }

  byte[] getMac() {
    return hash;
  }

  byte[] compute(byte[] data) {
    finalUpdate(data, 0, data.length);
    return hash;
  }
}
