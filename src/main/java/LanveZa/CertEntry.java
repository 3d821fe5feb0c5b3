package LanveZa;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * A certificate and/or key by store: type (2 PFX file, 3 PFX blob, 6 PEM file, 7 PEM blob (PEM read by ScriptCertificate), 17 XML key blob),
 * the store (path or text), its password and the subject ("*" = first).
 */
public class CertEntry {
    int storeType;
    String store;
    final String password;
    String subject;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public CertEntry(int storeType, String store, String password, String subject) {
        this.storeType = storeType;
        this.store = store;
        this.password = password;
        this.subject = subject;
    }

    public CertEntry(X509Certificate certificate) {
        this(0, "", "", certificate.getSubjectX500Principal().getName());
        this.certificate = certificate;
    }

    public void setStoreType(int value) {
        storeType = value;
        certificate = null;
        privateKey = null;
    }

    public void setStoreBytes(byte[] value) {
        store = new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
        certificate = null;
        privateKey = null;
    }

    public void setSubject(String value) {
        subject = value;
    }

    public X509Certificate getCertificate() {
        load("", "");
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        load("", "");
        return privateKey;
    }

    /** Opens the store once; a non-empty alias or password overrides the entry's subject or password. */
    void load(String alias, String pwd) {
        if (certificate != null || privateKey != null) return;
        String subj = alias == null || alias.isEmpty() ? subject : alias;
        char[] pw = (pwd == null || pwd.isEmpty() ? password : pwd).toCharArray();
        try {
            byte[] data = storeType % 2 == 0 && storeType != 0
                    ? java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(store))
                    : store.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            if (storeType == 2 || storeType == 3) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new java.io.ByteArrayInputStream(data), pw);
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                    String a = e.nextElement();
                    X509Certificate c = (X509Certificate) ks.getCertificate(a);
                    if (subj.equals("*") || a.equalsIgnoreCase(subj) || (c != null && c.getSubjectX500Principal().getName().contains(subj))) {
                        certificate = c;
                        privateKey = (PrivateKey) ks.getKey(a, pw);
                        break;
                    }
                }
            } else if (storeType == 6 || storeType == 7) {
                ScriptCertificate sc = new ScriptCertificate(6, data, new String(pw), subj);
                certificate = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(sc.getCertificate()));
                privateKey = sc.getPrivateKey();
            }
        } catch (java.io.IOException | java.security.GeneralSecurityException | belvomex.dynamicscrm.RSBException e) {
            throw new ArchiveException(e, 280, "Cannot load the certificate store: " + CodedException.messageOf(e));
        }
        if (certificate == null && privateKey == null)
            throw new ArchiveException(281, "No certificate or key \"" + subj + "\" found in the store.");
    }
}
