package LanveZa;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;

import belvomex.dynamicscrm.RSBException;

/** RSA PKCS#1 v1.5 blocks of the PKCS#7 signer: private-key encryption (type 1), recovery with the public key. */
class RsaEngine {
  static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

  /** Recovers a block signed with the private key of a SubjectPublicKeyInfo's key (BIT STRING contents). */
  public static byte[] process(byte[] data, String keyAlgorithm, byte[] publicKey) throws RSBException {
    if (!RSA_ENCRYPTION.equals(keyAlgorithm))
      throw new RSBException("rsb:verify", "Unsupported public key algorithm: " + keyAlgorithm + ".");
    Key rsaKey;
    try {
      Asn1Input key = new Asn1Input(Arrays.copyOfRange(publicKey, 1, publicKey.length));
      key.readSequence();
      rsaKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, key.readBytes()), new BigInteger(1, key.readBytes())));
    } catch (Exception e) {
      throw new RSBException("rsb:verify", "Invalid public key: " + CodedException.messageOf(e));
    }
    return run(data, rsaKey, "RSA", false);
  }

  public static byte[] process(byte[] data, PrivateKey key, String keyAlgorithm, boolean encrypt) throws RSBException {
    return run(data, key, keyAlgorithm, encrypt);
  }

  private static byte[] run(byte[] data, Key key, String keyAlgorithm, boolean encrypt) throws RSBException {
    try {
      Cipher rsa = Cipher.getInstance(keyAlgorithm + "/ECB/PKCS1Padding");
      rsa.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
      return rsa.doFinal(data);
    } catch (Exception e) {
      throw new RSBException("rsb:rsa", "RSA operation failed: " + CodedException.messageOf(e));
    }
  }
}
