package LanveZa;

import java.security.Key;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Document;

/** A step of XML encryption: the document it works on, its owner, and the W3C XML-Enc ciphers. */
abstract class XmlEncryptionStep {
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String RSA15 = XENC + "rsa-1_5", OAEP = XENC + "rsa-oaep-mgf1p";
    /** Name, algorithm URI, JCE name, key bytes, block bytes. */
    private static final String[][] CIPHERS = {
        {"3DES", XENC + "tripledes-cbc", "DESede", "24", "8"},
        {"AES128", XENC + "aes128-cbc", "AES", "16", "16"},
        {"AES192", XENC + "aes192-cbc", "AES", "24", "16"},
        {"AES256", XENC + "aes256-cbc", "AES", "32", "16"}};
    protected String xml = "";
    protected String keyData;
    protected SecurityComponent owner;

    void setXml(String value) { xml = value; }

    void setKeyData(String value) { keyData = value; }

    void setOwner(SecurityComponent value) { owner = value; }

    /** The document worked on: the key data when given, else the XML. */
    protected Document document() {
        return XmlSecurityBase.parse(keyData != null ? keyData : xml);
    }

    static String[] cipher(String nameOrUri) {
        for (String[] c : CIPHERS)
            if (c[0].equalsIgnoreCase(nameOrUri) || c[1].equals(nameOrUri)) return c;
        throw new AppException(605, "Unsupported encryption algorithm: " + nameOrUri);
    }

    /** IV followed by the CBC cipher text (padding ISO 10126 compatible). */
    static byte[] encryptData(String[] c, byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[Integer.parseInt(c[4])];
            new SecureRandom().nextBytes(iv);
            Cipher ci = Cipher.getInstance(c[2] + "/CBC/PKCS5Padding");
            ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, c[2]), new IvParameterSpec(iv));
            byte[] ct = ci.doFinal(data), out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return out;
        } catch (java.security.GeneralSecurityException e) {
            throw new AppException(606, "Encryption failed: " + CodedException.messageOf(e));
        }
    }

    static byte[] decryptData(String[] c, byte[] key, byte[] data) {
        try {
            int bs = Integer.parseInt(c[4]);
            Cipher ci = Cipher.getInstance(c[2] + "/CBC/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, c[2]), new IvParameterSpec(data, 0, bs));
            byte[] pt = ci.doFinal(data, bs, data.length - bs);
            int pad = pt.length == 0 ? 0 : pt[pt.length - 1] & 0xff;
            if (pad < 1 || pad > bs) throw new AppException(607, "Decryption failed: bad padding (wrong key?).");
            return java.util.Arrays.copyOf(pt, pt.length - pad);
        } catch (java.security.GeneralSecurityException e) {
            throw new AppException(607, "Decryption failed: " + CodedException.messageOf(e));
        }
    }

    /** RSA key transport (rsa-1_5 or rsa-oaep-mgf1p with SHA-1). */
    static byte[] transportKey(String uri, int mode, Key key, byte[] data) {
        try {
            Cipher ci = Cipher.getInstance(OAEP.equals(uri) ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
            ci.init(mode, key);
            return ci.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new AppException(607, "Key transport failed: " + CodedException.messageOf(e));
        }
    }
}
