package LanveZa;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** WinZip AES keys: PBKDF2-HMAC-SHA1 (1000 iterations) of the password gives encryption key, MAC key and 2-byte verifier. */
public class KeyDeriver {
  private byte[] salt, encryptionKey, macKey, passwordVerifier;

  /** New random salt for writing. */
  void derive(byte[] password, IterationCount strength) throws CryptoException {
    deriveKeys(password, CryptoHelper.randomBytes(strength.getSaltLength()), strength);
  }

  void deriveKeys(byte[] password, byte[] salt, IterationCount strength) throws CryptoException {
    int n = strength.bits / 8;
    byte[] dk = new byte[2 * n + 2];
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA1"));
      for (int block = 1, pos = 0; pos < dk.length; block++, pos += 20) {
        mac.update(salt);
        byte[] u = mac.doFinal(new byte[] {0, 0, 0, (byte) block}), t = u.clone();
        for (int i = 1; i < 1000; i++) {
          u = mac.doFinal(u);
          for (int j = 0; j < 20; j++) t[j] ^= u[j];
        }
        System.arraycopy(t, 0, dk, pos, Math.min(20, dk.length - pos));
      }
    } catch (Exception e) {
      throw new CryptoException(CodedException.messageOf(e));
    }
    this.salt = salt.clone();
    encryptionKey = java.util.Arrays.copyOfRange(dk, 0, n);
    macKey = java.util.Arrays.copyOfRange(dk, n, 2 * n);
    passwordVerifier = java.util.Arrays.copyOfRange(dk, 2 * n, 2 * n + 2);
  }

  byte[] getSalt() { return salt; }

  byte[] getEncryptionKey() { return encryptionKey; }

  byte[] getMacKey() { return macKey; }

  byte[] getPasswordVerifier() { return passwordVerifier; }
}
