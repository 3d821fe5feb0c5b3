package LanveZa;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/** OpenPGP public key packet (tag 6; Bouncy Castle reads the key). */
class PublicKey2 extends Packet {
    private PGPPublicKey key;

    PublicKey2() {
        setTag(6, false);
    }

    /** A primary key or a subkey (tag 14). */
    @Override
    protected boolean acceptsTag(int t) {
        return t == 6 || t == 14;
    }

    @Override
    public void reset() {
        super.reset();
        key = null;
    }

    PGPPublicKey getKey() {
        ensureParsed();
        return key;
    }

    /** Loads a public key packet; from a secret key packet (tag 5/7) only its public part. */
    @Override
    public void load(byte[] data, int length) {
        int t = length > 0 ? ((data[0] & 0x40) != 0 ? data[0] & 0x3f : (data[0] >> 2) & 0xf) : 0;
        if ((t == 5 || t == 7) && !acceptsTag(t)) {
            try {
                byte[] pub = ((org.bouncycastle.bcpg.SecretKeyPacket) new BCPGInputStream(new java.io.ByteArrayInputStream(data, 0, length))
                        .readPacket()).getPublicKeyPacket().getEncoded();
                super.load(pub, pub.length);
                return;
            } catch (java.io.IOException | ClassCastException e) {
                throw new ArchiveException(e, 117, "Invalid OpenPGP secret key: " + CodedException.messageOf(e));
            }
        }
        super.load(data, length);
    }

    /** Length to load a public copy from getData(). */
    int getPublicLength() {
        return getDataLength();
    }

    int getVersion() {
        return getKey().getVersion();
    }

    int getAlgorithm() {
        return getKey().getAlgorithm();
    }

    /** Creation time in seconds since 1970. */
    long getCreationTime() {
        return getKey().getCreationTime().getTime() / 1000;
    }

    /** Validity of a v3 key in days (0: no limit). */
    int getValidDays() {
        return (int) (getKey().getValidSeconds() / 86400);
    }

    /** Key size in bytes. */
    int getKeyLength() {
        return (getKey().getBitStrength() + 7) / 8;
    }

    void writeFingerprint(StringEditor out) {
        out.append(getKey().getFingerprint());
    }

    /** A cipher that encrypts a session key to this key (RSA or Elgamal). */
    javax.crypto.Cipher createEncryptor() throws CryptoException {
        return cipher(javax.crypto.Cipher.ENCRYPT_MODE, null);
    }

    protected javax.crypto.Cipher cipher(int mode, java.security.Key key) throws CryptoException {
        int a = getAlgorithm();
        if (a > 2 && a != 16 && a != 20) throw new CryptoException("Key algorithm " + ErrorMessages.publicKeyAlgorithmName(a) + " cannot encrypt.");
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a <= 2 ? "RSA/ECB/PKCS1Padding" : "ElGamal/ECB/PKCS1Padding", SecretKey.BC);
            c.init(mode, key != null ? key : new org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter().setProvider(SecretKey.BC).getPublicKey(getKey()));
            return c;
        } catch (java.security.GeneralSecurityException | org.bouncycastle.openpgp.PGPException e) {
            throw new CryptoException("Cannot create cipher: " + CodedException.messageOf(e));
        }
    }

    /** Appends the 8-byte key ID. */
    void writeKeyId(StringEditor out) {
        writeInt(out, (int) (getKey().getKeyID() >>> 32), 4);
        writeInt(out, (int) getKey().getKeyID(), 4);
    }

    @Override
    protected void readBody() {
        try {
            key = new PGPPublicKey((PublicKeyPacket) new BCPGInputStream(new java.io.ByteArrayInputStream(getData())).readPacket(),
                    new JcaKeyFingerprintCalculator());
        } catch (java.io.IOException | org.bouncycastle.openpgp.PGPException | ClassCastException e) {
            throw new ArchiveException(e, 117, "Invalid OpenPGP public key: " + CodedException.messageOf(e));
        }
    }

    @Override
    protected void writeBody(StringEditor out) {
    }
}
