package LanveZa;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PGPContentSigner;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/** OpenPGP signature packet (tag 2; Bouncy Castle parses and verifies it). */
class SignaturePacket extends Packet {
    private PGPSignature sig;
    private int type;
    private int hashAlgorithm = 8;
    private int keyAlgorithm = 1;
    private int reasonCode = -1;
    private String reasonText;
    private byte[] revoker;
    private boolean sensitive;
    private final PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();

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

    /** The designated revoker's fingerprint, else the issuer fingerprint subpacket, or empty. */
    byte[] getFingerprintData() {
        org.bouncycastle.bcpg.sig.RevocationKey[] r = getSubpackets().getRevocationKeys();
        if (r.length > 0) return r[0].getFingerprint();
        org.bouncycastle.bcpg.sig.IssuerFingerprint f = getSubpackets().getIssuerFingerprint();
        return f == null ? new byte[0] : f.getFingerprint();
    }

    /** The hashed subpackets (empty for v3). */
    PGPSignatureSubpacketVector getSubpackets() {
        PGPSignatureSubpacketVector v = sig().getHashedSubPackets();
        return v != null ? v : new PGPSignatureSubpacketGenerator().generate();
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

    void setSignatureType(int type) {
        this.type = type;
    }

    void setSignatureClass(int type) {
        this.type = type;
    }

    void setHashAlgorithm(byte hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    void setKeyAlgorithm(int keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    void setKeyFlags(int flags) {
        sub.setKeyFlags(false, flags);
    }

    /** Seconds after the key's creation; 0: never expires. */
    void setKeyExpiration(int seconds) {
        if (seconds > 0) sub.setKeyExpirationTime(false, seconds);
    }

    void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    void setRevokerFingerprint(byte[] fingerprint, int length) {
        revoker = java.util.Arrays.copyOf(fingerprint, length);
    }

    void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    void setRevocable(boolean revocable) {
        sub.setRevocable(true, revocable);
    }

    /** Signs target (a user ID or a key) with the signer's own primary key. */
    void sign(SecretKey key, String password, Packet target) {
        sign(key, key, password, target);
    }

    /** Signs target for primary's key: a user ID, a subkey (binding 0x18/0x19, revocation 0x28) or the key itself. */
    void sign(SecretKey key, PublicKey2 primary, String password, Packet target) {
        PGPSignatureGenerator g = generator(key, new JcaPGPContentSignerBuilder(keyAlgorithm, hashAlgorithm).setProvider(SecretKey.BC), password);
        try {
            PGPSignature s = target instanceof UserIdPacket ? g.generateCertification(((UserIdPacket) target).getUserId(), primary.getKey())
                    : type == 0x18 || type == 0x19 || type == 0x28 ? g.generateCertification(primary.getKey(), ((PublicKey2) target).getKey())
                    : g.generateCertification(((PublicKey2) target).getKey());
            byte[] b = s.getEncoded();
            load(b, b.length);
        } catch (PGPException | java.io.IOException e) {
            throw new ArchiveException(e, 117, "Cannot create OpenPGP signature: " + CodedException.messageOf(e));
        }
    }

    /** Signs the data already hashed into digest (its algorithm must be the one set here). */
    void sign(SecretKey key, String password, Digest digest) {
        PGPSignatureGenerator g = generator(key, (t, pk) -> new PGPContentSigner() {
            private byte[] hash;
            public java.io.OutputStream getOutputStream() {
                return new java.io.OutputStream() {
                    public void write(int b) { digest.update(new byte[] {(byte) b}, 0, 1); }
                    public void write(byte[] b, int off, int len) { digest.update(b, off, len); }
                };
            }
            public byte[] getDigest() {
                if (hash == null) hash = digest.getDigestBytes();
                return hash;
            }
            public byte[] getSignature() {
                try {
                    java.security.Signature s = rawSignature();
                    s.initSign(new JcaPGPKeyConverter().setProvider(SecretKey.BC).getPrivateKey(pk));
                    s.update(digestInfo(getDigest()));
                    return s.sign();
                } catch (Exception e) {
                    throw new ArchiveException(e, 117, "Cannot create OpenPGP signature: " + CodedException.messageOf(e));
                }
            }
            public int getType() { return t; }
            public int getHashAlgorithm() { return hashAlgorithm; }
            public int getKeyAlgorithm() { return keyAlgorithm; }
            public long getKeyID() { return pk.getKeyID(); }
        }, password);
        try {
            byte[] b = g.generate().getEncoded();
            load(b, b.length);
        } catch (PGPException | java.io.IOException e) {
            throw new ArchiveException(e, 117, "Cannot create OpenPGP signature: " + CodedException.messageOf(e));
        }
    }

    /** Verifies this signature over the data already hashed into digest. */
    boolean verify(PublicKey2 key, Digest digest) {
        try {
            byte[] t = sig().getSignatureTrailer();
            digest.update(t, 0, t.length);
            byte[] hash = digest.getDigestBytes();
            if (hash[0] != sig().getDigestPrefix()[0] || hash[1] != sig().getDigestPrefix()[1]) return false;
            keyAlgorithm = sig().getKeyAlgorithm();
            hashAlgorithm = sig().getHashAlgorithm();
            java.security.Signature s = rawSignature();
            s.initVerify(new JcaPGPKeyConverter().setProvider(SecretKey.BC).getPublicKey(key.getKey()));
            s.update(digestInfo(hash));
            return s.verify(sig().getSignature());
        } catch (PGPException | java.security.GeneralSecurityException e) {
            return false;
        }
    }

    /** Verifies a certification made by signer over userPacket (a user ID, else a subkey) of primary. */
    boolean verify(PublicKey2 signer, PublicKey2 primary, Packet userPacket) {
        if (!(userPacket instanceof UserIdPacket)) return verify(signer, (PublicKey2) userPacket);
        try {
            sig().init(new JcaPGPContentVerifierBuilderProvider(), signer.getKey());
            return sig().verifyCertification(((UserIdPacket) userPacket).getUserId(), primary.getKey());
        } catch (PGPException e) {
            return false;
        }
    }

    private PGPSignatureGenerator generator(SecretKey key, PGPContentSignerBuilder builder, String password) {
        try {
            PGPSignatureGenerator g = new PGPSignatureGenerator(builder, key.getKey());
            g.init(type, key.getPrivateKey(password));
            if (reasonCode >= 0) sub.setRevocationReason(false, (byte) reasonCode, reasonText == null ? "" : reasonText);
            if (revoker != null) sub.addCustomSubpacket(new org.bouncycastle.bcpg.sig.RevocationKey(true, (byte) (sensitive ? 0xc0 : 0x80), keyAlgorithm, revoker));
            g.setHashedSubpackets(sub.generate());
            return g;
        } catch (PGPException e) {
            throw new ArchiveException(e, 117, "Cannot create OpenPGP signature: " + CodedException.messageOf(e));
        }
    }

    private java.security.Signature rawSignature() throws java.security.GeneralSecurityException {
        return java.security.Signature.getInstance(keyAlgorithm == 17 ? "NONEwithDSA" : "NONEwithRSA", SecretKey.BC);
    }

    /** RSA signs a PKCS#1 DigestInfo, DSA the bare hash. */
    private byte[] digestInfo(byte[] hash) throws PGPException {
        if (keyAlgorithm == 17) return hash;
        try {
            return new org.bouncycastle.asn1.x509.DigestInfo(new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder()
                    .find(org.bouncycastle.openpgp.PGPUtil.getDigestName(hashAlgorithm)), hash).getEncoded();
        } catch (java.io.IOException e) {
            throw new PGPException("Cannot encode digest", e);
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
