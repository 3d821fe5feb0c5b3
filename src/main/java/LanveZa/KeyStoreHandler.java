package LanveZa;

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
      CertEntry caEntry, KeyEntry keyEntry, Vector nonCA,
      String password, int iterations, String salt);

  void load(KeyStoreStream content) throws Exception;

  void deleteEntry(String certificateAlias);

  KeyEntry generateKey(String password, byte[] salt);

  KeyEntry findKey(String password, String certificateAlias);

  CertEntry[] listEntries(String filter);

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
