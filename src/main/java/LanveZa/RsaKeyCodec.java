package LanveZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/** RSA keys as PEM text: PKCS#1 "RSA PUBLIC/PRIVATE KEY" written; also X.509, PKCS#8 and certificates read. */
class RsaKeyCodec {
    static boolean isBlob(String value) {
        return value.trim().startsWith("<");
    }

    /** Drops leading zero bytes of a key number. */
    static void normalize(StringEditor buf, int blockSize) {
        byte[] b = buf.getBytes();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) i++;
        if (i > 0) buf.setBytes(Arrays.copyOfRange(b, i, b.length));
    }

    static void writeText(RsaParams p, StringEditor buf) {
        boolean priv = p.privateExponent != null;
        Asn1Input der = new Asn1Input();
        byte[][] nums = priv ? new byte[][] {{0}, p.modulus, p.publicExponent, p.privateExponent, p.primeP, p.primeQ,
                p.expDP, p.expDQ, p.crtCoeff} : new byte[][] {p.modulus, p.publicExponent};
        for (byte[] n : nums)
            der.writeBytes(new BigInteger(1, n == null ? new byte[1] : n).toByteArray(), 2);
        der.wrapWithTag(0x30);
        String label = priv ? "RSA PRIVATE KEY" : "RSA PUBLIC KEY";
        buf.setText("-----BEGIN " + label + "-----\r\n"
                + java.util.Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(
                        Arrays.copyOfRange(der.getBytes(), der.getOffset(), der.getOffset() + der.getLength()))
                + "\r\n-----END " + label + "-----\r\n");
    }

    static String toBlob(String pem) {
        return KeyBlobCodec.encode(readPem(pem), true);
    }

    static RsaParams readPem(String pem) {
        int b = pem.indexOf("-----BEGIN "), e = pem.indexOf("-----", b + 11);
        int end = pem.indexOf("-----END", e + 5);
        if (b < 0 || e < 0 || end < 0) throw new ArchiveException(122, "The specified key is invalid.");
        String label = pem.substring(b + 11, e);
        byte[] der = java.util.Base64.getMimeDecoder().decode(pem.substring(e + 5, end));
        RsaParams p = new RsaParams();
        try {
            if (label.equals("RSA PUBLIC KEY") || label.equals("RSA PRIVATE KEY")) {
                Asn1Input seq = new Asn1Input(der).readDefiniteLength();
                if (label.startsWith("RSA PRIVATE")) seq.readBytes();
                p.modulus = unsigned(seq.readBytes());
                p.publicExponent = unsigned(seq.readBytes());
                if (label.startsWith("RSA PRIVATE")) {
                    p.privateExponent = unsigned(seq.readBytes());
                    p.primeP = unsigned(seq.readBytes());
                    p.primeQ = unsigned(seq.readBytes());
                    p.expDP = unsigned(seq.readBytes());
                    p.expDQ = unsigned(seq.readBytes());
                    p.crtCoeff = unsigned(seq.readBytes());
                }
            } else if (label.equals("PRIVATE KEY")) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
                p = RsaKeyGenerator.toParams(k.getModulus(), k.getPublicExponent(), k);
            } else {
                RSAPublicKey k = (RSAPublicKey) (label.equals("CERTIFICATE")
                        ? java.security.cert.CertificateFactory.getInstance("X.509")
                                .generateCertificate(new java.io.ByteArrayInputStream(der)).getPublicKey()
                        : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
                p = RsaKeyGenerator.toParams(k.getModulus(), k.getPublicExponent(), null);
            }
        } catch (java.security.GeneralSecurityException | ClassCastException | CodedException ex) {
            throw new ArchiveException(122, "The specified key is invalid.");
        }
        return p;
    }

    private static byte[] unsigned(byte[] n) {
        return CryptoHelper.toUnsignedBytes(new BigInteger(1, n));
    }
}
