package LanveZa;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/** OpenPGP signature packet (tag 2; Bouncy Castle parses and verifies it). */
class SignaturePacket extends Packet {
    private PGPSignature sig;

    SignaturePacket() {
        setTag(2, false);
    }

    @Override
    public void reset() {
        super.reset();
        sig = null;
    }

    private PGPSignature sig() {
        ensureParsed();
        if (sig == null) throw new ArchiveException(117, "No OpenPGP signature loaded.");
        return sig;
    }

    int getType() {
        return getDataLength() > 0 ? sig().getSignatureType() : -1;
    }

    int getVersion() {
        return sig().getVersion();
    }

    int getAlgorithm() {
        return sig().getKeyAlgorithm();
    }

    /** Creation time in seconds since 1970. */
    long getCreationTime() {
        return sig().getCreationTime().getTime() / 1000;
    }

    byte[] getIssuerKeyId() {
        StringEditor out = new StringEditor();
        writeInt(out, (int) (sig().getKeyID() >>> 32), 4);
        writeInt(out, (int) sig().getKeyID(), 4);
        return out.getBytes();
    }

    /** The issuer fingerprint subpacket, or empty. */
    byte[] getFingerprintData() {
        org.bouncycastle.bcpg.sig.IssuerFingerprint f = sig().getHashedSubPackets() == null ? null
                : sig().getHashedSubPackets().getIssuerFingerprint();
        return f == null ? new byte[0] : f.getFingerprint();
    }

    /** Size in bits of the signature value (the signing key's size for RSA). */
    int getKeySize() {
        try {
            return new java.math.BigInteger(1, sig().getSignature()).bitLength();
        } catch (PGPException e) {
            throw new ArchiveException(e, 117, "Invalid OpenPGP signature: " + e.getMessage());
        }
    }

    /** Verifies a key (0x20) or subkey (0x28) revocation made by signer over key (an empty key: the signer's own). */
    boolean verify(PublicKey2 signer, PublicKey2 key) {
        try {
            PGPSignature s = sig();
            s.init(new JcaPGPContentVerifierBuilderProvider(), signer.getKey());
            boolean own = key == null || key.getDataLength() == 0;
            return s.getSignatureType() == 0x28 && !own ? s.verifyCertification(signer.getKey(), key.getKey())
                    : s.verifyCertification(own ? signer.getKey() : key.getKey());
        } catch (PGPException e) {
            return false;
        }
    }

    @Override
    protected void readBody() {
        try {
            sig = new PGPSignature(new BCPGInputStream(new java.io.ByteArrayInputStream(getData())));
        } catch (java.io.IOException | PGPException e) {
            throw new ArchiveException(e, 117, "Invalid OpenPGP signature: " + CodedException.messageOf(e));
        }
    }

    @Override
    protected void writeBody(StringEditor out) {
    }
}
