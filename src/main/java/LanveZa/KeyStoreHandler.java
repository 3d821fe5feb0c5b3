/*
 * Declares what a certificate key-store backend must offer: loading from a stream; adding,
 * listing, finding and deleting entries by alias; reading certificates, chains, and private or
 * public keys; and signing, hashing or storing data. It holds no state or behaviour of its own, so
 * every result depends on the implementing class.
 */
package LanveZa;

import java.io.InputStream;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface KeyStoreHandler {
  void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey,
      String actualAlias, Certificate[] chain);

  Certificate[] getCertificateChain(String alias);

  void addEntry(String pfxAlias, int securityEntryType, int keyType,
      TrustedCertificateEntry caEntry, PrivateKeyEntry keyEntry, Vector nonCA,
      String password, int iterations, String salt);

  /**
   * Only load declares a checked exception, so the other methods must report failure through their
   * return values or unchecked exceptions.
   */
  void load(InputStream content) throws Exception;

  void deleteEntry(String certificateAlias);

  PrivateKeyEntry generateKey(String password, byte[] salt);

  PrivateKeyEntry findKey(String password, String certificateAlias);

  TrustedCertificateEntry[] listEntries(String filter);

  X509Certificate getCertificate();

  int getEntryCount();

  String hashValue(String certificateAlias, String data);

  boolean containsAlias(String alias);

  String aliasOf(String certificateAlias);

  PrivateKey getPrivateKey(String certificateAlias, String key);

  String signData(String certificateAlias, byte[] data);

  PublicKey decodePublicKey(String password, byte[] salt);

  void storeData(int keyType, byte[] content, String key);

  void close();
}
