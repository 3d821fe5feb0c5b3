package LanveZa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBException;

/**
 * The certificate (and private key) a script is signed or verified with: an encoded certificate (DER or PEM),
 * a certificate file, or a store; store type 6 is PEM text holding certificates and a PKCS#8 private key.
 */
public class ScriptCertificate {
  static final int PEM_KEY = 6;
  private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");
  private X509Certificate certificate;
  private byte[] encoded;
  private PrivateKey privateKey;

  public ScriptCertificate(byte[] encoded) throws RSBException { this(PEM_KEY, encoded, null, "*"); }

  public ScriptCertificate(String file) throws RSBException { this(PEM_KEY, readFile(file), null, "*"); }

  public ScriptCertificate(int storeType, byte[] store, String password, String subject) throws RSBException {
    if (storeType != PEM_KEY) throw new RSBException("rsb:certificate", "Unsupported certificate store type: " + storeType + ".");
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      byte[] pkcs8 = null;
      boolean pem = false;
      Matcher m = PEM.matcher(new String(store, StandardCharsets.ISO_8859_1));
      while (m.find()) {
        pem = true;
        byte[] der = java.util.Base64.getMimeDecoder().decode(m.group(2));
        if (m.group(1).equals("PRIVATE KEY")) pkcs8 = der;
        else if (m.group(1).equals("CERTIFICATE") && certificate == null) {
          X509Certificate c = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
          if (subject == null || subject.equals("*") || c.getSubjectX500Principal().getName().contains(subject)) certificate = c;
        }
      }
      if (!pem) certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(store));
      if (certificate == null) throw new RSBException("rsb:certificate", "No certificate matching the subject " + subject + " was found.");
      encoded = certificate.getEncoded();
      if (pkcs8 != null) privateKey = KeyFactory.getInstance(getKeyAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    } catch (RSBException e) {
      throw e;
    } catch (Exception e) {
      throw new RSBException("rsb:certificate", "Unable to read the certificate: " + CodedException.messageOf(e));
    }
  }

  private static byte[] readFile(String file) throws RSBException {
    try {
      return Files.readAllBytes(Paths.get(file));
    } catch (Exception e) {
      throw new RSBException("rsb:certificate", "Unable to read the certificate file " + file + ": " + CodedException.messageOf(e));
    }
  }

  /** The certificate's DER encoding. */
  public byte[] getCertificate() { return encoded; }

  public PrivateKey getPrivateKey() { return privateKey; }

  public String getKeyAlgorithm() { return certificate.getPublicKey().getAlgorithm(); }
}
