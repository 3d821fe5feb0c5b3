package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SignedInfoDigesterTest {
    /** Signs with the JDK: the whole document (enveloped, exclusive C14N) and the element with Id d1. */
    static String[] signWithJdk() throws Exception {
        return signWithJdk(DigestMethod.SHA256, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
    }

    static String[] signWithJdk(String digest, String signature) throws Exception {
        Document doc = XmlSecurityBase.parse("<doc><data Id=\"d1\">hello</data><note>n</note></doc>");
        ((org.w3c.dom.Element) doc.getDocumentElement().getFirstChild()).setIdAttribute("Id", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = f.newDigestMethod(digest, null);
        javax.xml.crypto.dsig.Reference whole = f.newReference("", sha256, Arrays.asList(
                f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        javax.xml.crypto.dsig.Reference part = f.newReference("#d1", sha256, Collections.singletonList(
                f.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
        javax.xml.crypto.dsig.SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                (C14NMethodParameterSpec) null), f.newSignatureMethod(signature, null),
                Arrays.asList(whole, part));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        f.newXMLSignature(si, null).sign(new DOMSignContext(g.generateKeyPair().getPrivate(), doc.getDocumentElement()));
        return new String[] {XmlSecurityBase.serialize(doc, 2), java.util.Base64.getEncoder().encodeToString(whole.getDigestValue()),
            java.util.Base64.getEncoder().encodeToString(part.getDigestValue())};
    }

    static void verify(String xml) {
        SignedInfoDigester d = new SignedInfoDigester();
        d.setXml(xml);
        d.verifyDigests(new SignedInfo(xml));
    }

    @Test
    void digestsMatchJdkSignature() throws Exception {
        String[] s = signWithJdk();
        SignedInfo si = new SignedInfo(s[0]);
        SignedInfoDigester d = new SignedInfoDigester();
        d.setXml(s[0]);
        d.calculateDigests(si);
        List<?> refs = si.references;
        assertEquals(s[1], ((Reference) refs.get(0)).getDigestValue());
        assertEquals(s[2], ((Reference) refs.get(1)).getDigestValue());
        assertEquals("data", ((Reference) refs.get(1)).getElementName());
        verify(s[0]);
    }

    @Test
    void sha1AndRsaSha1AsTheFirstCommitSignsAreRead() throws Exception {
        verify(signWithJdk(DigestMethod.SHA1, SignatureMethod.RSA_SHA1)[0]);
    }

    @Test
    void tamperedOrMissingReferenceFails() throws Exception {
        String[] s = signWithJdk();
        XmlSignatureError e = assertThrows(XmlSignatureError.class, () -> verify(s[0].replace("<note>n</note>", "<note>x</note>")));
        assertTrue(e.getMessage().startsWith("Failed to match digest value for the reference with URI \"\""), e.getMessage());
        String moved = s[0].replace("Id=\"d1\"", "Id=\"d2\"");
        SignedInfoDigester d = new SignedInfoDigester();
        d.setXml(moved);
        e = assertThrows(XmlSignatureError.class, () -> d.calculateDigests(new SignedInfo(moved)));
        assertEquals("Failed to calculate digest value: Cannot find XMLElement \"d1\" with URI \"#d1\".", e.getMessage());
    }
}
