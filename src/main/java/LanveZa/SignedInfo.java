package LanveZa;

import java.util.Vector;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The SignedInfo of the (first) ds:Signature in a document, read by the JDK, with its References. */
class SignedInfo {
    final Vector references = new Vector();

    SignedInfo(String xml) {
        Document doc = XmlSecurityBase.parse(xml);
        java.util.List<Element> sigs = XmlSecurityBase.elements(doc, XMLSignature.XMLNS, "Signature");
        if (sigs.isEmpty()) throw new XmlSignatureError(604, "Required element \"<Signature>\" is missing.");
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(new javax.crypto.spec.SecretKeySpec(new byte[1], "none")), sigs.get(0));
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the first commit signs with SHA-1
        org.w3c.dom.NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            for (String name : new String[] {"Id", "ID", "id"})
                if (((Element) all.item(i)).hasAttribute(name)) ctx.setIdAttributeNS((Element) all.item(i), null, name);
        try {
            javax.xml.crypto.dsig.SignedInfo si = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).getSignedInfo();
            for (Object r : si.getReferences()) references.add(new Reference((javax.xml.crypto.dsig.Reference) r, ctx, doc));
        } catch (javax.xml.crypto.MarshalException e) {
            throw new XmlSignatureError(604, "Invalid Signature: " + CodedException.messageOf(e));
        }
    }
}
