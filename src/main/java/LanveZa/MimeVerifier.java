package LanveZa;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * S/MIME signature layer: multipart/signed (detached) or signed-data (opaque). Collects the body, checks every
 * signer (certificate from the signature or from the given certificates) and passes the signed entity on.
 */
class MimeVerifier {
    private final MimeLayerHandler target;
    private final String contentType;
    private Vector certificates;
    private boolean verifyOption;
    private final ByteQueue data = new ByteQueue();
    private final Vector signers = new Vector();
    private byte[] digest = new byte[0];
    private String signatureType = "";

    MimeVerifier(ContentListener context, MimeLayerHandler target, Vector certificates, String contentType) {
        this.target = target;
        this.certificates = certificates;
        this.contentType = contentType;
    }

    /** When set, signer certificates must also be within their validity period. */
    void setVerifyOption(boolean value) {
        verifyOption = value;
    }

    void setCertificates(Vector value) {
        certificates = value;
    }

    void write(byte[] buffer, int offset, int size) {
        data.append(buffer, offset, offset + size);
    }

    void finish() {
        byte[] content;
        CMSSignedData sd;
        try {
            Matcher m = Pattern.compile("boundary\\s*=\\s*\"?([^\";\\r\\n]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (contentType.toLowerCase().contains("multipart/signed") && m.find()) {
                byte[] delim = Base64.toBytes("\r\n--" + m.group(1), "ISO-8859-1");
                int first = data.indexOf(Base64.copyRange(delim, 2, delim.length - 2));
                int start = first + delim.length, end = first < 0 ? -1 : indexFrom(delim, start);
                int sigEnd = end < 0 ? -1 : indexFrom(delim, end + delim.length);
                if (first < 0 || end < 0 || sigEnd < 0)
                    throw new ArchiveException(773, "Malformed multipart/signed message.");
                content = data.copyRange(start, end);
                byte[] part = data.copyRange(end + delim.length + 2, sigEnd);
                int body = new ByteQueue().append(part).indexOf(Ascii.blankLine);
                sd = new CMSSignedData(new CMSProcessableByteArray(content), cmsBytes(Base64.copyRange(part, body + 4, part.length - body - 4)));
                signatureType = "multipart/signed";
            } else {
                sd = new CMSSignedData(cmsBytes(data.toByteArray()));
                content = (byte[]) sd.getSignedContent().getContent();
                signatureType = "signed-data";
            }
            for (SignerInformation si : sd.getSignerInfos().getSigners()) {
                X509Certificate cert = null;
                Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(si.getSID());
                if (!found.isEmpty()) cert = new JcaX509CertificateConverter().getCertificate(found.iterator().next());
                for (int i = 0; cert == null && certificates != null && i < certificates.size(); i++) {
                    X509Certificate c = ((CertEntry) certificates.get(i)).getCertificate();
                    if (si.getSID().match(new JcaX509CertificateHolder(c))) cert = c;
                }
                if (cert == null)
                    throw new ArchiveException(774, "The signer's certificate was not found.");
                if (verifyOption) cert.checkValidity();
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
                    throw new ArchiveException(775, "The signature is not valid.");
                signers.add(new CertEntry(cert));
                digest = si.getContentDigest();
            }
        } catch (Exception e) {
            if (e instanceof CodedException) throw (CodedException) e;
            throw new ArchiveException(e, 775, "The signature is not valid: " + CodedException.messageOf(e));
        }
        target.verifyChunk(content, 0, content.length);
    }

    private int indexFrom(byte[] pattern, int from) {
        int i = new ByteQueue().append(data.copyRange(from, data.size())).indexOf(pattern);
        return i < 0 ? -1 : from + i;
    }

    /** DER of a CMS body given as DER or as base64 text. */
    static byte[] cmsBytes(byte[] body) {
        return body.length > 0 && body[0] == 0x30 ? body : Base64.decode(1, body);
    }

    byte[] getDigest() {
        return digest;
    }

    String getDigestValue() {
        return Base64.toHex(digest);
    }

    String getSignatureType() {
        return signatureType;
    }

    Vector getSigners() {
        return signers;
    }

    CertEntry getSignerCertificate() {
        return signers.isEmpty() ? null : (CertEntry) signers.get(0);
    }
}
