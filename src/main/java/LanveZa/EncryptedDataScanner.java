package LanveZa;

import org.w3c.dom.Element;

/** Finds the EncryptedData elements and the EncryptedKey elements outside them. */
class EncryptedDataScanner extends XmlEncryptionStep {
    void collect(ElementList data, ElementList keys) {
        org.w3c.dom.Document doc = document();
        data.clear();
        keys.clear();
        data.addAll(XmlSecurityBase.elements(doc, XENC, "EncryptedData"));
        for (Element k : XmlSecurityBase.elements(doc, XENC, "EncryptedKey")) {
            org.w3c.dom.Node p = k.getParentNode();
            while (p instanceof Element && !"EncryptedData".equals(p.getLocalName())) p = p.getParentNode();
            if (!(p instanceof Element)) keys.add(k);
        }
    }
}
