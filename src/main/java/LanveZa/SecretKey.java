package LanveZa;

import java.security.KeyPair;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/** OpenPGP secret key packet (tag 5): a new key pair is protected with the new passphrase on first use. */
class SecretKey extends PublicKey2 {
    static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    private PGPSecretKey secret;
    private KeyPair pair;
    protected int algorithm;
    private int cipher = 9;
    private int version = 4;
    private String passphrase;

    SecretKey() {
        setTag(5, false);
    }

    @Override
    protected boolean acceptsTag(int t) {
        return t == 5;
    }

    void setKeyParameters(Object params) {
        pair = (KeyPair) params;
        String a = pair.getPrivate().getAlgorithm();
        algorithm = a.equals("RSA") ? 1 : a.equals("DSA") ? 17 : 16;
    }

    void setCipher(int cipher) {
        this.cipher = cipher;
    }

    /** Bouncy Castle writes protected v3 secret keys in a form it cannot read back, and no v3 validity period. */
    void setVersion(int version) {
        if (version != 4) throw new ArchiveException(508, "Only version 4 keys can be generated.");
        this.version = version;
    }

    void setValidDays(int days) {
        if (days > 0) throw new ArchiveException(508, "Cannot write the validity period of a version 3 key.");
    }

    /** The current passphrase, for a following setNewPassphrase. */
    void setPassphrase(String password) {
        passphrase = password;
    }

    /** Protects a new key with password, or re-protects a loaded key (unlocked with the current passphrase). */
    void setNewPassphrase(String password) {
        try {
            PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(2);
            org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor enc = ErrorMessages.isEmpty(password) ? null
                    : new JcePBESecretKeyEncryptorBuilder(cipher, sha1).setProvider(BC).build(password.toCharArray());
            PGPSecretKey s;
            if (pair != null) {
                JcaPGPKeyPair kp = new JcaPGPKeyPair(version, algorithm, pair, new java.util.Date());
                s = new PGPSecretKey(kp.getPrivateKey(), kp.getPublicKey(), sha1, getTag() == 5, enc);
                pair = null;
            } else {
                s = PGPSecretKey.copyWithNewPassword(secret(), decryptor(passphrase), enc);
            }
            byte[] b = s.getEncoded();
            load(b, b.length);
        } catch (PGPException | java.io.IOException e) {
            throw new ArchiveException(e, 130, "Cannot decrypt secret key: " + CodedException.messageOf(e));
        }
    }

    /** The private key, unlocked with password. */
    PGPPrivateKey getPrivateKey(String password) {
        try {
            return secret().extractPrivateKey(decryptor(password));
        } catch (PGPException e) {
            throw new ArchiveException(e, 130, "Cannot decrypt secret key: wrong passphrase.");
        }
    }

    /** A cipher that decrypts a session key encrypted to this key. */
    javax.crypto.Cipher createDecryptor(String password) throws CryptoException {
        try {
            return cipher(javax.crypto.Cipher.DECRYPT_MODE, new JcaPGPKeyConverter().setProvider(BC).getPrivateKey(getPrivateKey(password)));
        } catch (PGPException | ArchiveException e) {
            throw new CryptoException("Cannot unlock secret key: " + CodedException.messageOf(e));
        }
    }

    @Override
    PGPPublicKey getKey() {
        return secret().getPublicKey();
    }

    private PGPSecretKey secret() {
        if (pair != null) throw new ArchiveException(508, "The new key has no passphrase set, should not happen!");
        ensureParsed();
        return secret;
    }

    private static org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor decryptor(String password) throws PGPException {
        return new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder().setProvider(BC).build())
                .setProvider(BC).build(password == null ? new char[0] : password.toCharArray());
    }

    @Override
    public void reset() {
        super.reset();
        secret = null;
    }

    @Override
    protected void readBody() {
        try {
            SecretKeyPacket p = (SecretKeyPacket) new BCPGInputStream(new java.io.ByteArrayInputStream(getData())).readPacket();
            secret = new PGPSecretKey(p, new PGPPublicKey(p.getPublicKeyPacket(), new JcaKeyFingerprintCalculator()));
        } catch (java.io.IOException | PGPException | ClassCastException e) {
            throw new ArchiveException(e, 117, "Invalid OpenPGP secret key: " + CodedException.messageOf(e));
        }
    }
}
