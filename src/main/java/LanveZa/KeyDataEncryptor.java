package LanveZa;

import java.util.Vector;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Picks the elements to encrypt (XPaths in the key references; none = the document element), makes the
 * symmetric key when none is set and wraps it for the key encryption certificate in an EncryptedKey.
 */
class KeyDataEncryptor extends XmlEncryptionStep {
    static String dataId(int i) { return "ED" + (i + 1); }

    void encrypt(XmlEncryptor enc, Vector references, ByteValue keyBytes, CertEntry kek, ElementList keyTable,
            ElementList dataTable) {
        Document doc = document();
        String[] c = cipher(owner.getAlgorithm());
        if (keyBytes.getBytes().length == 0) {
            byte[] k = new byte[Integer.parseInt(c[3])];
            new java.security.SecureRandom().nextBytes(k);
            keyBytes.setBytes(k);
        }
        dataTable.clear();
        keyTable.clear();
        if (references.isEmpty()) dataTable.add(doc.getDocumentElement());
        for (Object xpath : references) {
            try {
                NodeList l = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath.toString(), doc, XPathConstants.NODESET);
                for (int i = 0; i < l.getLength(); i++)
                    if (l.item(i) instanceof Element) dataTable.add((Element) l.item(i));
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw new AppException(604, "Invalid XPath \"" + xpath + "\": " + CodedException.messageOf(e));
            }
        }
        if (dataTable.isEmpty()) throw new AppException(604, "No element to encrypt was found.");
        if (kek == null) return;
        enc.trace("Encrypting the key for " + kek.getCertificate().getSubjectX500Principal().getName());
        String uri = owner.isUseOAEP() ? OAEP : RSA15;
        byte[] wrapped = transportKey(uri, javax.crypto.Cipher.ENCRYPT_MODE, kek.getCertificate().getPublicKey(), keyBytes.getBytes());
        StringBuilder sb = new StringBuilder("<xenc:EncryptedKey xmlns:xenc=\"" + XENC + "\"><xenc:EncryptionMethod Algorithm=\"")
                .append(uri).append("\"/><xenc:CipherData><xenc:CipherValue>")
                .append(java.util.Base64.getEncoder().encodeToString(wrapped)).append("</xenc:CipherValue></xenc:CipherData>");
        if (owner.getEncryptedKeyXPath().length() > 0) {
            sb.append("<xenc:ReferenceList>");
            for (int i = 0; i < dataTable.size(); i++) sb.append("<xenc:DataReference URI=\"#").append(dataId(i)).append("\"/>");
            sb.append("</xenc:ReferenceList>");
            if (owner.getKeyName().length() > 0)
                sb.append("<xenc:CarriedKeyName>").append(owner.getKeyName().replace("&", "&amp;").replace("<", "&lt;")).append("</xenc:CarriedKeyName>");
        }
        keyTable.add((Element) doc.importNode(XmlSecurityBase.parse(sb.append("</xenc:EncryptedKey>").toString()).getDocumentElement(), true));
    }
}
