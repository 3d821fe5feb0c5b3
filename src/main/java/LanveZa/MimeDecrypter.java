package LanveZa;

import java.security.cert.X509Certificate;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/** S/MIME enveloped-data layer: collects the body, decrypts it with the key store's private key (Bouncy Castle CMS). */
class MimeDecrypter {
    private final MimeLayerHandler target;
    private final CertEntry keyStore;
    private final String alias, password;
    private CertEntry certificate;
    private final ByteQueue data = new ByteQueue();
    private String result = "";

    MimeDecrypter(ContentListener context, MimeLayerHandler target, CertEntry keyStore, String alias, String password) {
        this.target = target;
        this.keyStore = keyStore;
        this.alias = alias;
        this.password = password;
    }

    void setCertificate(CertEntry value) {
        certificate = value;
    }

    void write(byte[] buffer, int offset, int size) {
        data.append(buffer, offset, offset + size);
    }

    /** Decrypts and passes the content on; the result is the content-encryption algorithm's OID. */
    void finish() {
        if (keyStore == null)
            throw new ArchiveException(770, "No decryption certificate specified.");
        keyStore.load(alias, password);
        try {
            CMSEnvelopedData env = new CMSEnvelopedData(MimeVerifier.cmsBytes(data.toByteArray()));
            X509Certificate cert = (certificate != null ? certificate : keyStore).getCertificate();
            RecipientInformation ri = cert == null ? env.getRecipientInfos().getRecipients().iterator().next()
                    : env.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
            if (ri == null)
                throw new ArchiveException(771, "The message was not encrypted for the decryption certificate.");
            byte[] plain = ri.getContent(new JceKeyTransEnvelopedRecipient(keyStore.getPrivateKey()));
            result = env.getEncryptionAlgOID();
            target.decryptChunk(plain, 0, plain.length);
        } catch (CMSException | RuntimeException e) {
            if (e instanceof CodedException) throw (CodedException) e;
            throw new ArchiveException(e, 772, "Failed to decrypt the message: " + CodedException.messageOf(e));
        }
    }

    String getResult() {
        return result;
    }
}
