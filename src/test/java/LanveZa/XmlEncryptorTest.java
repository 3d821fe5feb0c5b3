package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class XmlEncryptorTest {
    static final String DOC = "<order><item>book</item><card>4111</card></order>";

    static CertEntry[] certAndKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        X500Name dn = new X500Name("CN=recipient");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("recipient", kp.getPrivate(), "pw".toCharArray(), new X509Certificate[] {cert});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ks.store(out, "pw".toCharArray());
        return new CertEntry[] {new CertEntry(cert), new CertEntry(3, out.toString("ISO-8859-1"), "pw", "*")};
    }

    @Test
    void encryptAndDecryptWithRsaKeyTransport() throws Exception {
        CertEntry[] c = certAndKey();
        for (String alg : new String[] {"3DES", "AES256"}) {
            XmlEncryptor e = new XmlEncryptor(null, null);
            e.setInputXml(DOC);
            e.setAlgorithm(alg);
            e.setUseOAEP(alg.equals("AES256"));
            e.getKeyReferences().add("/order/card");
            e.setKeyEncryptionKey(c[0]);
            e.encrypt();
            String enc = e.getOutputXml();
            assertTrue(enc.startsWith("<order><item>book</item><xenc:EncryptedData"), enc);
            assertFalse(enc.contains("4111"));
            assertTrue(enc.contains(alg.equals("AES256") ? "rsa-oaep-mgf1p" : "tripledes-cbc"));

            XmlEncryptor d = new XmlEncryptor(null, null);
            d.setInputXml(enc);
            d.setEncryptionKey(c[1]);
            d.decrypt();
            assertEquals(DOC, d.getOutputXml());
        }
    }

    @Test
    void externalKeyAndSymmetricKeyOnly() throws Exception {
        CertEntry[] c = certAndKey();
        XmlEncryptor e = new XmlEncryptor(null, null);
        e.setInputXml(DOC);
        e.setAlgorithm("AES128");
        e.setKeyName("k1");
        e.config("EncryptedKeyXPath=/order");
        e.getKeyReferences().add("//item");
        e.getKeyReferences().add("//card");
        e.setKeyEncryptionKey(c[0]);
        e.encrypt();
        String enc = e.getOutputXml();
        assertTrue(enc.contains("<xenc:DataReference URI=\"#ED2\"/>") && enc.contains("<KeyName>k1</KeyName>"), enc);

        XmlEncryptor d = new XmlEncryptor(null, null);
        d.setInputXml(enc);
        d.setEncryptionKey(c[1]);
        d.decrypt();
        assertEquals(DOC, d.getOutputXml());

        XmlEncryptor s = new XmlEncryptor(null, null);
        s.setInputXml(DOC);
        s.encrypt();
        XmlEncryptor w = new XmlEncryptor(null, null);
        w.setInputXml(s.getOutputXml());
        w.setKeyValue(s.getKeyValue());
        w.decrypt();
        assertEquals(DOC, w.getOutputXml());
    }

    @Test
    void errors() throws Exception {
        XmlEncryptor d = new XmlEncryptor(null, null);
        d.setInputXml(DOC);
        assertEquals(608, assertThrows(AppException.class, d::decrypt).getCode());
        XmlEncryptor e = new XmlEncryptor(null, null);
        e.setInputXml(DOC);
        e.encrypt();
        d.setInputXml(e.getOutputXml());
        assertEquals(609, assertThrows(AppException.class, d::decrypt).getCode());
        d.setKeyValue(new byte[16]);
        assertEquals(607, assertThrows(AppException.class, d::decrypt).getCode());
        e.setAlgorithm("RC2");
        assertEquals(605, assertThrows(AppException.class, e::encrypt).getCode());
    }
}
