package LanveZa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

/** RSA over the JDK: key pair generation, PKCS#1 v1.5 or OAEP encryption, PKCS#1 v1.5 signatures of a given hash. */
class RsaKeyGenerator {
    private final Provider provider;
    private int keySize;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;

    RsaKeyGenerator(Provider provider, int keySize) {
        this.provider = provider;
        this.keySize = keySize;
    }

    void reset() {
        publicKey = null;
        privateKey = null;
    }

    int getKeySize() {
        return keySize;
    }

    void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    RsaParams generate(boolean includePrivate) throws CryptoException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
            g.initialize(keySize);
            KeyPair kp = g.generateKeyPair();
            publicKey = (RSAPublicKey) kp.getPublic();
            privateKey = (RSAPrivateKey) kp.getPrivate();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot generate RSA key: " + e.getMessage());
        }
        return toParams(publicKey.getModulus(), publicKey.getPublicExponent(),
                includePrivate ? (RSAPrivateCrtKey) privateKey : null);
    }

    static RsaParams toParams(BigInteger n, BigInteger e, RSAPrivateCrtKey k) {
        RsaParams p = new RsaParams();
        p.modulus = CryptoHelper.toUnsignedBytes(n);
        p.publicExponent = CryptoHelper.toUnsignedBytes(e);
        if (k != null) {
            p.privateExponent = CryptoHelper.toUnsignedBytes(k.getPrivateExponent());
            p.primeP = CryptoHelper.toUnsignedBytes(k.getPrimeP());
            p.primeQ = CryptoHelper.toUnsignedBytes(k.getPrimeQ());
            p.expDP = CryptoHelper.toUnsignedBytes(k.getPrimeExponentP());
            p.expDQ = CryptoHelper.toUnsignedBytes(k.getPrimeExponentQ());
            p.crtCoeff = CryptoHelper.toUnsignedBytes(k.getCrtCoefficient());
        }
        return p;
    }

    void loadKey(RsaParams p) throws CryptoException {
        reset();
        if (p.modulus == null) throw new CryptoException("RSA key has no modulus.");
        try {
            KeyFactory f = KeyFactory.getInstance("RSA", provider);
            BigInteger n = num(p.modulus);
            if (p.publicExponent != null)
                publicKey = (RSAPublicKey) f.generatePublic(new RSAPublicKeySpec(n, num(p.publicExponent)));
            if (p.privateExponent != null && p.publicExponent != null && p.primeP != null && p.primeQ != null
                    && p.expDP != null && p.expDQ != null && p.crtCoeff != null)
                privateKey = (RSAPrivateKey) f.generatePrivate(new RSAPrivateCrtKeySpec(n, num(p.publicExponent),
                        num(p.privateExponent), num(p.primeP), num(p.primeQ), num(p.expDP), num(p.expDQ), num(p.crtCoeff)));
            else if (p.privateExponent != null)
                privateKey = (RSAPrivateKey) f.generatePrivate(new RSAPrivateKeySpec(n, num(p.privateExponent)));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Invalid RSA key: " + e.getMessage());
        }
    }

    private static BigInteger num(byte[] b) {
        return new BigInteger(1, b);
    }

    byte[] encrypt(byte[] data, boolean oaep) throws CryptoException {
        if (publicKey == null) throw new CryptoException("No public key specified.");
        return crypt(Cipher.ENCRYPT_MODE, publicKey, data, oaep);
    }

    byte[] decrypt(byte[] data, boolean oaep) throws CryptoException {
        if (privateKey == null) throw new CryptoException("No private key specified.");
        return crypt(Cipher.DECRYPT_MODE, privateKey, data, oaep);
    }

    private static byte[] crypt(int mode, java.security.Key key, byte[] data, boolean oaep) throws CryptoException {
        try {
            Cipher c = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
            c.init(mode, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed: " + e.getMessage());
        }
    }

    byte[] sign(byte[] hash, String hashName) throws CryptoException {
        if (privateKey == null) throw new CryptoException("No private key specified.");
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(privateKey);
            s.update(digestInfo(hash, hashName));
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("RSA signing failed: " + e.getMessage());
        }
    }

    boolean verify(byte[] hash, String hashName, byte[] signature) throws CryptoException {
        if (publicKey == null) throw new CryptoException("No public key specified.");
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(publicKey);
            s.update(digestInfo(hash, hashName));
            return s.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("RSA verification failed: " + e.getMessage());
        }
    }

    /** PKCS#1 DigestInfo: the algorithm's DER prefix, then the hash (MD5+SHA-1 has no prefix). */
    private static byte[] digestInfo(byte[] hash, String hashName) throws CryptoException {
        String[][] prefixes = {{"sha1", "3021300906052b0e03021a05000414"}, {"sha224", "302d300d06096086480165030402040500041c"},
            {"sha256", "3031300d060960864801650304020105000420"}, {"sha384", "3041300d060960864801650304020205000430"},
            {"sha512", "3051300d060960864801650304020305000440"}, {"ripemd160", "3021300906052b2403020105000414"},
            {"md2", "3020300c06082a864886f70d020205000410"}, {"md5", "3020300c06082a864886f70d020505000410"}, {"md5sha1", ""}};
        for (String[] p : prefixes) {
            if (p[0].equals(hashName)) {
                byte[] pre = Base64.decode(8, Base64.toBytes(p[1]));
                byte[] out = new byte[pre.length + hash.length];
                System.arraycopy(pre, 0, out, 0, pre.length);
                System.arraycopy(hash, 0, out, pre.length, hash.length);
                return out;
            }
        }
        throw new CryptoException("Unsupported hash algorithm: " + hashName);
    }
}
