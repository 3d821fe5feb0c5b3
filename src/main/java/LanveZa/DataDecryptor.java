package LanveZa;

import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Decrypts each EncryptedData with the given key or its EncryptedKey, and puts the plain XML in its place. */
class DataDecryptor extends XmlEncryptionStep {
    void decrypt(XmlEncryptor enc, Vector data, Vector keys, ByteValue keyBytes, CertEntry cert) {
        Document doc = document();
        byte[] given = keyBytes.getBytes();
        java.util.Comparator<String> order = java.util.Comparator.comparing(p -> java.util.Arrays.stream(p.substring(1).split("/")).mapToInt(Integer::parseInt).toArray(), java.util.Arrays::compare);
        java.util.TreeMap<String, Object> edits = new java.util.TreeMap<>(order.reversed());
        for (Object o : data) {
            EncryptedDataElement ed = (EncryptedDataElement) o;
            byte[] key = given;
            if (key.length == 0) {
                EncryptedDataElement k = ed.encryptedKey;
                for (int i = 0; k == null && i < keys.size(); i++) {
                    EncryptedDataElement x = (EncryptedDataElement) keys.get(i);
                    if (x.dataReferences.contains("#" + ed.id) || (ed.keyName.length() > 0 && ed.keyName.equals(x.carriedKeyName))) {
                        k = x;
                        edits.put(x.path, "");
                    }
                }
                if (k == null) throw new AppException(609, "No key to decrypt the EncryptedData \"" + ed.id + "\".");
                if (cert == null || cert.getPrivateKey() == null) throw new AppException(609, "A private key is needed to decrypt the EncryptedKey.");
                key = transportKey(k.algorithm, javax.crypto.Cipher.DECRYPT_MODE, cert.getPrivateKey(), k.cipherValue);
            }
            keyBytes.setBytes(key);
            edits.put(ed.path, new String(decryptData(cipher(ed.algorithm), key, ed.cipherValue), java.nio.charset.StandardCharsets.UTF_8));
        }
        for (java.util.Map.Entry<String, Object> e : edits.entrySet()) {
            Element at = XmlSecurityBase.locate(doc, e.getKey());
            Element plain = XmlSecurityBase.parse("<x>" + e.getValue() + "</x>").getDocumentElement();
            Node parent = at.getParentNode(), next = at.getNextSibling();
            parent.removeChild(at);
            for (Node n = plain.getFirstChild(); n != null; n = n.getNextSibling())
                parent.insertBefore(doc.importNode(n, true), next);
        }
        enc.setWorkingXml(XmlSecurityBase.serialize(doc, owner.getOutputFormat()));
    }
}
