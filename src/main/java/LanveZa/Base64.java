package LanveZa;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The encoding utility: text and bytes, big-endian numbers, sub-arrays and the
 * numbered formats of encode/decode (1 = base64, 3 = URL, 8 = hex).
 */
class Base64 {
    static final byte[] EMPTY = new byte[0];

    public static String normalize(String value) {
        return value == null ? "" : value;
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    public static String toText(byte[] data) {
        return toText(data, 0, data.length);
    }

    public static String toText(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static String toText(byte[] data, String charset) {
        return new String(data, Charset.forName(charset));
    }

    public static byte[] copyOf(byte[] data) {
        return data.clone();
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }

    public static long readUnsigned(byte[] data, int offset, int count) {
        long value = 0;
        for (int i = offset; i < offset + count; i++) {
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    public static int readInt(byte[] data, int offset, int count) {
        return (int) readUnsigned(data, offset, count);
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }

    public static String toHex(byte[] data) {
        return toText(encode(8, data));
    }

    /** MD5 digest, as used for certificate fingerprints. */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(int format, String text) {
        return toText(encode(format, toBytes(text)));
    }

    public static String decodeText(int format, String text) {
        return toText(decode(format, toBytes(text)));
    }

    public static byte[] encode(int format, byte[] data) {
        switch (format) {
        case 1:
            return java.util.Base64.getEncoder().encode(data);
        case 3:
            return toBytes(java.net.URLEncoder.encode(new String(data, StandardCharsets.ISO_8859_1),
                    StandardCharsets.ISO_8859_1));
        case 8:
            return StringUtils.bytesToHex(data, false);
        default:
            throw new IllegalArgumentException("Unsupported encoding format: " + format);
        }
    }

    public static byte[] decode(int format, byte[] data) {
        switch (format) {
        case 1:
            return java.util.Base64.getMimeDecoder().decode(data);
        case 3:
            return java.net.URLDecoder.decode(new String(data, StandardCharsets.ISO_8859_1),
                    StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        case 8:
            if (data.length % 2 != 0) {
                throw new IllegalArgumentException("Odd number of hex digits.");
            }
            byte[] b = new byte[data.length / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(new String(data, 2 * i, 2, StandardCharsets.ISO_8859_1), 16);
            }
            return b;
        default:
            throw new IllegalArgumentException("Unsupported encoding format: " + format);
        }
    }
}
