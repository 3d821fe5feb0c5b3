package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KeyInfoBuilderTest {
    @Test
    void writeAndParseKeyInfo() {
        RsaParams key = new RsaParams();
        key.modulus = new byte[] {(byte) 0xc3, 0x11, 0x42};
        key.publicExponent = new byte[] {1, 0, 1};
        KeyInfoBuilder b = new KeyInfoBuilder();
        b.keyName.setText("signer");
        b.keyValue.setText(KeyBlobCodec.encode(key, false));
        b.retrievalUri.setText("#key");
        b.transforms.setText("C14N,ENVELOPED");
        StringEditor xml = new StringEditor();
        b.writeKeyInfo(xml, false);
        assertTrue(xml.getText().startsWith("<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><KeyName>signer</KeyName>"));
        assertTrue(xml.getText().contains("<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\">"));

        KeyInfoBuilder p = new KeyInfoBuilder();
        CertEntry cert = new CertEntry(0, "", "", "");
        p.parseKeyInfo(null, new XmlParserFacade(), xml.getText(), "/", cert, true);
        assertEquals("signer", p.keyName.getText());
        assertEquals("#key", p.retrievalUri.getText());
        assertEquals("C14N,ENVELOPED", p.transforms.getText());
        assertTrue(p.certificateParsed);
        assertArrayEquals(key.modulus, ((RsaParams) KeyBlobCodec.decode(cert)).modulus);
    }

    @Test
    void parseErrors() {
        String[] reported = new String[1];
        KeyInfoBuilder p = new KeyInfoBuilder();
        p.parseKeyInfo((code, msg) -> reported[0] = code + " " + msg, new XmlParserFacade(),
                "<KeyInfo><KeyName>k</KeyName></KeyInfo>", "/", new CertEntry(0, "", "", ""), true);
        assertFalse(p.certificateParsed);
        assertTrue(reported[0].startsWith("610 "));
        assertEquals(602, assertThrows(ArchiveException.class, () -> p.parseKeyInfo(null, new XmlParserFacade(),
                "<KeyInfo><PGPData/></KeyInfo>", "/", null, false)).getCode());
        p.transforms.setText("NOPE");
        assertThrows(ArchiveException.class, () -> p.writeKeyInfo(new StringEditor(), false));
    }
}
