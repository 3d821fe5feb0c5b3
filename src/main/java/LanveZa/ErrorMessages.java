package LanveZa;

/** Texts of the error codes thrown without a message of their own. */
class ErrorMessages {
    public static String getErrorMessage(int code) {
        switch (code) {
        case 106:
            return "No output sink to write the buffered data to.";
        case 128:
            return "No secret key found.";
        default:
            return "Error " + code + ".";
        }
    }

    /** OpenPGP time: seconds since 1970. */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** Appends the first length bytes as upper-case hex. */
    public static void formatBytes(byte[] data, int length, StringEditor out) {
        out.append(StringUtils.bytesToHex(data, 0, length, true));
    }

    public static String publicKeyAlgorithmName(int algorithm) {
        switch (algorithm) {
        case 1: return "RSA";
        case 2: return "RSA Encrypt-Only";
        case 3: return "RSA Sign-Only";
        case 16: return "Elgamal";
        case 17: return "DSA";
        case 18: return "ECDH";
        case 19: return "ECDSA";
        case 22: return "EdDSA";
        default: return "Unknown (" + algorithm + ")";
        }
    }

    public static String hashAlgorithmName(int algorithm) {
        switch (algorithm) {
        case 1: return "MD5";
        case 2: return "SHA1";
        case 3: return "RIPEMD160";
        case 8: return "SHA256";
        case 9: return "SHA384";
        case 10: return "SHA512";
        case 11: return "SHA224";
        default: return "Unknown (" + algorithm + ")";
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Appends seconds since 1970 in the given pattern. */
    public static void formatDate(long time, String pattern, StringEditor out) {
        out.append(new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(new java.util.Date(time * 1000)));
    }

    /** Appends the expiration date of a key valid for the given seconds from its creation ("Never" for 0). */
    public static void formatExpiration(long validSeconds, long created, StringEditor out) {
        if (validSeconds <= 0) out.append("Never");
        else formatDate(created + validSeconds, "dd-MMM-yyyy HH:mm:ss", out);
    }

    public static int daysToSeconds(int days) {
        return days * 86400;
    }

    public static int toValidDays(int seconds) {
        return (seconds + 86399) / 86400;
    }

    /** Hex fingerprint in groups of four. */
    public static void formatFingerprint(StringEditor fp) {
        String h = fp.getText().replace(" ", "");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < h.length(); i += 4) b.append(i > 0 ? " " : "").append(h, i, Math.min(h.length(), i + 4));
        fp.setText(b.toString());
    }

    public static void fromHex(String hex, StringEditor out) {
        String h = hex.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        out.append(b);
    }

    /** A new key pair for an OpenPGP public-key algorithm (1-3 RSA, 16/20 Elgamal, 17 DSA). */
    public static Object generateKeyParameters(int algorithm, int bits) throws CryptoException {
        String name = algorithm <= 3 ? "RSA" : algorithm == 17 ? "DSA" : algorithm == 16 || algorithm == 20 ? "ElGamal" : null;
        if (name == null) throw new CryptoException("Unsupported key algorithm: " + publicKeyAlgorithmName(algorithm));
        try {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance(name, SecretKey.BC);
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("Cannot generate " + name + " key of " + bits + " bits: " + e.getMessage());
        }
    }
}
