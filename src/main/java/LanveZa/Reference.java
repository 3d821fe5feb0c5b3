package LanveZa;

import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ds:Reference: its digest is computed (JDK dereference, transforms, digest) when the digest walk
 * reaches the referenced element ("#id"), or at the end for the whole document ("").
 */
class Reference {
    private final javax.xml.crypto.dsig.Reference ref;
    private final DOMValidateContext context;
    private final Document doc;
    private final String uri;
    private String elementName;
    private String digestValue;

    Reference(javax.xml.crypto.dsig.Reference ref, DOMValidateContext context, Document doc) {
        this.ref = ref;
        this.context = context;
        this.doc = doc;
        uri = ref.getURI() == null ? "" : ref.getURI();
        elementName = uri.startsWith("#") ? uri.substring(1) : doc.getDocumentElement().getNodeName();
        digestValue = ref.getDigestValue() == null ? "" : java.util.Base64.getEncoder().encodeToString(ref.getDigestValue());
    }

    String getUri() { return uri; }

    String getElementName() { return elementName; }

    String getDigestValue() { return digestValue; }

    void setDigestValue(String value) { digestValue = value; }

    /** Offers the element at path (finish: the end of the document) to this reference. */
    void processPath(String path, boolean finish) {
        if (digestValue.length() > 0) return;
        boolean whole = uri.isEmpty() || uri.equals("#xpointer(/)");
        if (whole ? !finish : finish || path.isEmpty()) return;
        if (!whole) {
            Element e = XmlSecurityBase.locate(doc, path);
            String id = uri.startsWith("#xpointer(id(") ? uri.substring(14, uri.length() - 3) : uri.substring(1);
            if (e == null || !(id.equals(e.getAttribute("Id")) || id.equals(e.getAttribute("ID")) || id.equals(e.getAttribute("id")))) return;
            elementName = e.getNodeName();
        }
        try {
            ref.validate(context);
        } catch (javax.xml.crypto.dsig.XMLSignatureException e) {
            throw new XmlSignatureError(603, "Cannot compute the digest of \"" + uri + "\": " + CodedException.messageOf(e));
        }
        digestValue = java.util.Base64.getEncoder().encodeToString(ref.getCalculatedDigestValue());
    }
}
