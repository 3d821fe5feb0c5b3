package LanveZa;

import org.w3c.dom.Element;

/** An EncryptedData or EncryptedKey element read from a document. */
class EncryptedDataElement {
    String id = "", type = "", algorithm = "", keyName = "", carriedKeyName = "", path = "";
    byte[] cipherValue = new byte[0];
    boolean isKey;
    /** EncryptedKey carried in this element's KeyInfo. */
    EncryptedDataElement encryptedKey;
    final java.util.List<String> dataReferences = new java.util.ArrayList<>();

    void load(Element e, boolean key) {
        isKey = key;
        path = XmlSecurityBase.pathOf(e);
        id = e.getAttribute("Id");
        type = e.getAttribute("Type");
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            switch (c.getLocalName()) {
                case "EncryptionMethod": algorithm = c.getAttribute("Algorithm"); break;
                case "CarriedKeyName": carriedKeyName = c.getTextContent().trim(); break;
                case "CipherData":
                    for (Element v : XmlSecurityBase.elements(c, XmlEncryptionStep.XENC, "CipherValue"))
                        cipherValue = java.util.Base64.getMimeDecoder().decode(v.getTextContent().trim());
                    break;
                case "ReferenceList":
                    for (Element r : XmlSecurityBase.elements(c, XmlEncryptionStep.XENC, "DataReference"))
                        dataReferences.add(r.getAttribute("URI"));
                    break;
                case "KeyInfo":
                    for (Element k : XmlSecurityBase.elements(c, XmlEncryptionStep.DSIG, "KeyName"))
                        if (k.getParentNode() == c) keyName = k.getTextContent().trim();
                    for (Element k : XmlSecurityBase.elements(c, XmlEncryptionStep.XENC, "EncryptedKey")) {
                        encryptedKey = new EncryptedDataElement();
                        encryptedKey.load(k, true);
                    }
                    break;
                default:
            }
        }
        if (algorithm.length() == 0)
            throw new AppException(608, "Required element \"<EncryptionMethod>\" is missing.");
    }
}
