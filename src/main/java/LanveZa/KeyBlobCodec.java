package LanveZa;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** RSA keys as XML key blobs (&lt;RSAKeyValue&gt;, base64 numbers), and keys read from a CertEntry. */
class KeyBlobCodec {
    private static final String[] TAGS = {"Modulus", "Exponent", "P", "Q", "DP", "DQ", "InverseQ", "D"};

    static String encode(RsaParams p, boolean privateKey) {
        byte[][] v = {p.modulus, p.publicExponent, p.primeP, p.primeQ, p.expDP, p.expDQ, p.crtCoeff, p.privateExponent};
        StringBuilder sb = new StringBuilder("<RSAKeyValue>");
        for (int i = 0; i < TAGS.length && (i < 2 || privateKey); i++)
            if (v[i] != null)
                sb.append('<').append(TAGS[i]).append('>').append(java.util.Base64.getEncoder().encodeToString(v[i]))
                        .append("</").append(TAGS[i]).append('>');
        return sb.append("</RSAKeyValue>").toString();
    }

    /** RSA numbers of an entry: an XML blob (17), a key-only PEM (6 file, 7 text), else the store's key or certificate. */
    static Object decode(CertEntry spec) {
        String text = spec.store;
        if (spec.storeType != 17) {
            if (spec.storeType == 6 && CryptoHelper.fileExists(text)) {
                try {
                    text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(text)),
                            java.nio.charset.StandardCharsets.ISO_8859_1);
                } catch (java.io.IOException e) {
                    throw new ArchiveException(305, "An I/O exception has occurred: " + CodedException.messageOf(e));
                }
            }
            if ((spec.storeType == 6 || spec.storeType == 7) && !text.contains("CERTIFICATE"))
                return RsaKeyCodec.readPem(text);
            if (spec.getPrivateKey() instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) spec.getPrivateKey();
                return RsaKeyGenerator.toParams(k.getModulus(), k.getPublicExponent(), k);
            }
            RSAPublicKey k = (RSAPublicKey) spec.getCertificate().getPublicKey();
            return RsaKeyGenerator.toParams(k.getModulus(), k.getPublicExponent(), null);
        }
        byte[][] v = new byte[TAGS.length][];
        for (int i = 0; i < TAGS.length; i++) {
            Matcher m = Pattern.compile("<" + TAGS[i] + ">([^<]*)</" + TAGS[i] + ">", Pattern.CASE_INSENSITIVE).matcher(text);
            if (m.find()) v[i] = java.util.Base64.getMimeDecoder().decode(m.group(1).trim());
        }
        if (v[0] == null) throw new ArchiveException(122, "The specified key is invalid.");
        RsaParams p = new RsaParams();
        p.modulus = v[0];
        p.publicExponent = v[1];
        p.primeP = v[2];
        p.primeQ = v[3];
        p.expDP = v[4];
        p.expDQ = v[5];
        p.crtCoeff = v[6];
        p.privateExponent = v[7];
        return p;
    }
}
