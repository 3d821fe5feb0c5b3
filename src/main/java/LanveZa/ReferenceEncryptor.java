package LanveZa;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Replaces each element to encrypt by an EncryptedData; places the EncryptedKey inline or at the key XPath. */
class ReferenceEncryptor extends XmlEncryptionStep {
    void encrypt(XmlEncryptor enc, ElementList keyTable, ElementList dataTable) {
        Document doc = document();
        String[] c = cipher(enc.getAlgorithm());
        String keyXPath = enc.getEncryptedKeyXPath();
        KeyInfoBuilder ki = new KeyInfoBuilder();
        ki.keyName.setText(enc.getKeyName().replace("&", "&amp;").replace("<", "&lt;"));
        if (!keyTable.isEmpty() && keyXPath.length() == 0) ki.extraContent.setText(XmlSecurityBase.serialize(keyTable.get(0), 2));
        StringEditor keyInfo = new StringEditor();
        ki.writeKeyInfo(keyInfo, false);
        Element[] targets = new Element[dataTable.size()];
        for (int i = 0; i < targets.length; i++) targets[i] = XmlSecurityBase.locate(doc, XmlSecurityBase.pathOf(dataTable.get(i)));
        for (int i = 0; i < targets.length; i++) {
            byte[] plain = XmlSecurityBase.serialize(targets[i], 2).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            String ed = "<xenc:EncryptedData xmlns:xenc=\"" + XENC + "\" Id=\"" + KeyDataEncryptor.dataId(i) + "\" Type=\"" + XENC
                    + "Element\"><xenc:EncryptionMethod Algorithm=\"" + c[1] + "\"/>" + keyInfo.getText()
                    + "<xenc:CipherData><xenc:CipherValue>"
                    + java.util.Base64.getEncoder().encodeToString(encryptData(c, enc.getKeyValue(), plain))
                    + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>";
            Node n = doc.importNode(XmlSecurityBase.parse(ed).getDocumentElement(), true);
            targets[i].getParentNode().replaceChild(n, targets[i]);
        }
        if (!keyTable.isEmpty() && keyXPath.length() > 0) {
            Node at;
            try {
                at = (Node) XPathFactory.newInstance().newXPath().evaluate(keyXPath, doc, XPathConstants.NODE);
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw new AppException(604, "Invalid XPath \"" + keyXPath + "\": " + CodedException.messageOf(e));
            }
            if (at == null) throw new AppException(604, "No element matches the EncryptedKey XPath \"" + keyXPath + "\".");
            at.appendChild(doc.importNode(keyTable.get(0), true));
        }
        enc.setWorkingXml(XmlSecurityBase.serialize(doc, enc.getOutputFormat()));
    }
}
