package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class SecureMimeStreamTest {
    private static final String ENTITY = "Content-Type: text/plain\r\n\r\nHello S/MIME";

    private static Object[] identity(String cn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        X500Name dn = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        java.util.Base64.Encoder b64 = java.util.Base64.getMimeEncoder();
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + b64.encodeToString(cert.getEncoded()) + "\r\n-----END CERTIFICATE-----\r\n"
                + "-----BEGIN PRIVATE KEY-----\r\n" + b64.encodeToString(kp.getPrivate().getEncoded()) + "\r\n-----END PRIVATE KEY-----\r\n";
        return new Object[] {cert, kp, new CertEntry(7, pem, "", "*")};
    }

    private static String signedBody(Object[] id, String content) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", ((KeyPair) id[1]).getPrivate(), (X509Certificate) id[0]));
        g.addCertificates(new JcaCertStore(List.of(id[0])));
        byte[] sig = g.generate(new CMSProcessableByteArray(ENTITY.getBytes()), false).getEncoded();
        return "--BOUND\r\n" + content + "\r\n--BOUND\r\nContent-Type: application/pkcs7-signature\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + java.util.Base64.getMimeEncoder().encodeToString(sig) + "\r\n--BOUND--\r\n";
    }

    private static String run(SecureMimeStream s, String contentType, byte[] body, ByteArrayOutputStream out) {
        s.processStream(contentType, new ByteArrayInputStream(body));
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void decryptAndVerify() throws Exception {
        Object[] alice = identity("Alice");
        String inner = "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; boundary=\"BOUND\"\r\n\r\n"
                + signedBody(alice, ENTITY);
        CMSEnvelopedDataGenerator eg = new CMSEnvelopedDataGenerator();
        eg.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) alice[0]));
        byte[] env = java.util.Base64.getMimeEncoder().encode(eg.generate(new CMSProcessableByteArray(inner.getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
        String ct = "application/pkcs7-mime; smime-type=enveloped-data";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SecureMimeStream s = new SecureMimeStream(null, null, out, true, true, true);
        java.security.KeyStore pfx = java.security.KeyStore.getInstance("PKCS12");
        pfx.load(null, null);
        pfx.setKeyEntry("alice", ((KeyPair) alice[1]).getPrivate(), "pw".toCharArray(), new X509Certificate[] {(X509Certificate) alice[0]});
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        pfx.store(store, "pw".toCharArray());
        s.setDecryptKeyStore(new CertEntry(3, store.toString(StandardCharsets.ISO_8859_1), "pw", "*"));
        assertEquals("Hello S/MIME", run(s, ct, env, out));
        assertEquals(1, s.getSigners().size());
        assertEquals("CN=Alice", s.getSignerKeyStore().getCertificate().getSubjectX500Principal().getName());
        assertEquals(CMSAlgorithm.AES128_CBC.getId(), s.getHashResult());

        SecureMimeStream wrong = new SecureMimeStream(null, null, new ByteArrayOutputStream(), true, true, true);
        wrong.setDecryptKeyStore((CertEntry) identity("Bob")[2]);
        assertEquals(771, assertThrows(ArchiveException.class, () -> wrong.processStream(ct, new ByteArrayInputStream(env))).getCode());
    }

    @Test
    void decompressAndSignatureErrors() throws Exception {
        byte[] z = java.util.Base64.getMimeEncoder().encode(new CMSCompressedDataGenerator()
                .generate(new CMSProcessableByteArray("Content-Type: text/plain\r\n\r\nsmall".getBytes()), new ZlibCompressor()).getEncoded());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("small", run(new SecureMimeStream(null, null, out, true, false, false),
                "application/pkcs7-mime; smime-type=compressed-data", z, out));

        Object[] alice = identity("Alice");
        String ct = "multipart/signed; boundary=BOUND";
        byte[] tampered = signedBody(alice, ENTITY.replace("Hello", "Hallo")).getBytes();
        SecureMimeStream s = new SecureMimeStream(null, null, new ByteArrayOutputStream(), true, false, false);
        assertEquals(775, assertThrows(ArchiveException.class, () -> s.processStream(ct, new ByteArrayInputStream(tampered))).getCode());
        SecureMimeStream unsigned = new SecureMimeStream(null, null, new ByteArrayOutputStream(), true, false, true);
        assertEquals(773, assertThrows(ArchiveException.class,
                () -> unsigned.processStream("text/plain", new ByteArrayInputStream("x".getBytes()))).getCode());
    }
}
