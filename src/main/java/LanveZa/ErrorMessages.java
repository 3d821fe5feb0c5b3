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
}
