package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CmsProcessorTest {
    private static final byte[] DATA = "Hello RSA".getBytes(StandardCharsets.US_ASCII);

    @Test
    void encryptDecryptSignVerify() {
        CmsProcessor rsa = new CmsProcessor(null, null);
        rsa.generateKeyPair();
        rsa.setInputBuffer(DATA);
        rsa.encrypt();
        byte[] cipher = rsa.getOutputBytes();
        assertEquals(128, cipher.length);
        rsa.setInputBuffer(cipher);
        rsa.decrypt();
        assertArrayEquals(DATA, rsa.getOutputBytes());

        rsa.setHashAlgorithm(2);
        rsa.setInputBuffer(DATA);
        rsa.sign();
        assertEquals(32, rsa.getHashData().length);
        assertTrue(rsa.verify());
        byte[] sig = rsa.getPlainData();
        sig[5] ^= 1;
        rsa.setPlainData(sig);
        assertFalse(rsa.verify());
        rsa.setInputBuffer("other".getBytes());
        sig[5] ^= 1;
        rsa.setPlainData(sig);
        assertFalse(rsa.verify());
    }

    @Test
    void encodedOutputAndWrongKey() {
        CmsProcessor a = new CmsProcessor(null, null);
        a.generateKeyPair();
        a.setHashing(true);
        a.setInputBuffer(DATA);
        a.encrypt();
        String text = new String(a.getOutputBytes(), StandardCharsets.US_ASCII);
        a.setInputBuffer(text.getBytes());
        a.decrypt();
        assertArrayEquals(DATA, a.getOutputBytes());

        CmsProcessor b = new CmsProcessor(null, null);
        b.generateKeyPair();
        b.setHashing(true);
        b.setInputBuffer(text.getBytes());
        assertThrows(AppException.class, b::decrypt);
        assertThrows(AppException.class, new CmsProcessor(null, null)::decrypt);

        CmsProcessor c = new CmsProcessor(null, null);
        c.setDecryptCert(new CertEntry(7, a.getKeyInfo().exportPrivateKey(), "", "*"));
        c.setHashing(true);
        c.setInputBuffer(text.getBytes());
        c.decrypt();
        assertArrayEquals(DATA, c.getOutputBytes());
        c.setDecryptCert(new CertEntry(7, "no key", "", "*"));
        assertEquals(121, assertThrows(AppException.class, c::decrypt).getCode());
        assertEquals("RSA-PKCS1-KeyEx", a.config("ExchangeAlgorithm"));
        assertThrows(AppException.class, () -> a.config("NoSuchSetting"));
    }

    @Test
    void keyBlobFormats() {
        CmsProcessor rsa = new CmsProcessor(null, null);
        rsa.generateKeyPair();
        RsaKeyBlob key = rsa.getKeyInfo();
        String pem = key.exportPrivateKey();
        assertTrue(pem.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        key.setFormat(1);
        String xml = key.exportPublicKey();
        assertTrue(xml.startsWith("<RSAKeyValue><Modulus>") && !xml.contains("<D>"));

        RsaKeyBlob fromPem = new RsaKeyBlob();
        fromPem.importPrivateKey(pem);
        assertArrayEquals(key.getPrivateExponent(), fromPem.getPrivateExponent());
        assertArrayEquals(key.getCrtCoeff(), fromPem.getCrtCoeff());
        RsaKeyBlob fromXml = new RsaKeyBlob();
        fromXml.importKey(xml);
        assertArrayEquals(key.getModulus(), fromXml.getModulus());
        assertTrue(fromXml.isIncomplete());
        assertEquals("", fromXml.exportPrivateKey());

        ArchiveException e = assertThrows(ArchiveException.class, () -> fromXml.importPrivateKey(xml));
        assertEquals(122, e.getCode());
        assertThrows(ArchiveException.class, () -> fromXml.importKey("-----BEGIN RSA PUBLIC KEY-----\nAAAA\n-----END RSA PUBLIC KEY-----"));
    }
}
