/*
 * Gathers static helpers for symmetric ciphers, digests, random bytes and key bytes. Most of them
 * forward to the given object or to the BaseProvider singleton. createSymmetricCipher checks a
 * name against ALGORITHM_PATTERN and asks the provider for the algorithm in the first captured
 * group. The random helpers create a fresh "RNG" generator on each call and copy its output into a
 * target range. Key-size helpers test sizes against KeySizeRange minimum, maximum and step. The
 * remaining helpers map hash numbers to names, write Base64 through a StringEditor, test file
 * existence and trim leading zero bytes from key numbers.
 */
package LanveZa;

import java.math.BigInteger;

public class CryptoHelper {

    /**
     * Group 1 captures the base algorithm name and group 4 an optional cbc or ecb suffix. Only
     * group 1 reaches the provider, so "aes256-cbc" requests "aes".
     */
    private static  RegexHelper ALGORITHM_PATTERN = new RegexHelper(
            "((?:3|triple)?des|aes|rc2|cast5|cast128|(?:blow|two)fish|rc4|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?"
            , 4);

    public static void setRounds(SymmetricCipher cipher, int rounds) {
        cipher.setRounds(rounds);
    }

    public static void setBlockSize(SymmetricCipher cipher, int size) {
        cipher.setBlockSize(size);
    }

    public static void setKey(SymmetricCipher cipher, byte[] key) throws CryptoException {
        cipher.setKey(key);
    }

    public static void setIvLength(SymmetricCipher cipher, int length) throws CryptoException {
        cipher.setIvLength(length);
    }

    public static int getDigestSize(Digest digest) {
        return digest.getDigestSize();
    }

    public static byte[] getDigestBytes(Digest digest) {
        return digest.getDigestBytes();
    }

    /**
     * ciphers
     */
    public static SymmetricCipher createSymmetricCipher(String algorithm)
            throws CryptoException {
        RegexMatch m = ALGORITHM_PATTERN.match(algorithm);

        if(m.isMatch()) {
            return BaseProvider.getInstance().createSymmetricCipher(m.group(1));
        }

        // Reached when the name does not match the pattern at all.
        throw new CryptoException("Symmetric algorithm \"" + algorithm + "\" is not supported.");
    }

    /**
     * A CryptoException from the provider is swallowed, so this returns null instead of throwing.
     */
    public static RandomGenerator createRandomOrNull(String algorithm) {
        RandomGenerator result = null;

        try {
            result = BaseProvider.getInstance().createRandomGenerator(algorithm);
        } catch (CryptoException ignored) {
        }

        return result;
    }

    public static Digest createDigest(String algorithm) throws CryptoException {
        return BaseProvider.getInstance().createDigest(algorithm);
    }

    public static byte[] randomBytes(int amount) {
        byte[] result = new byte[amount];

        fillRandomRange(result, 0, amount);

        return result;
    }

    public static void fillRandom(byte[] data) {
        fillRandomRange(data, 0, data.length);
    }

    /**
     * Each call asks the provider for a new "RNG" generator; none is cached.
     */
    public static void fillRandomRange(byte[] data, int start, int amount) {
        fillFrom(createRandomOrNull("RNG"), data, start, amount);
    }

    public static void fillFrom(RandomGenerator gen, byte[] target,
                                int targetStart, int amount) {
        // The count is clamped to the space left after targetStart. For example, a length 10
        // target with start 6 and amount 8 receives 4 bytes.
        int maxSize = Math.min(amount, target.length - targetStart);
        byte[] tempBuf = new byte[maxSize];

        gen.fillBytes(tempBuf);

        System.arraycopy(tempBuf, 0, target, targetStart, maxSize);
    }

    /**
     * keys
     */

    public static byte[] toUnsignedBytes(BigInteger key) {
        // BigInteger.toByteArray gives two's complement, so a positive value whose top bit is set
        // gains a leading 0x00. That byte is dropped here: 255 becomes {0x00, 0xFF} and then
        // {0xFF}.
        return stripLeadingZero(key.toByteArray());
    }

    public static byte[] stripLeadingZero(byte[] keyBytes) {
        byte[] tempBuf;

        // Only one leading zero byte is removed. The value zero, encoded as {0x00}, becomes an
        // empty array, and an empty input throws on index 0.
        if(keyBytes[0] == 0x00) {
            tempBuf = new byte[keyBytes.length - 1];
            System.arraycopy(keyBytes, 1, tempBuf, 0, tempBuf.length);
        } else {
            tempBuf = keyBytes;
        }

        return tempBuf;
    }

    public static int getMinSize(KeySizeRange attr) {
        return attr.getMinSize();
    }

    public static int getMaxSize(KeySizeRange attr) {
        return attr.getMaxSize();
    }

    public static int getStep(KeySizeRange attr) {
        return attr.getStep();
    }

    public static boolean isValidKeySize(KeySizeRange[] attrs,
                                         int keysize) {
        for(int i = 0; i < attrs.length; i++) {
            KeySizeRange attr = attrs[i];

            // A step of 0 accepts any size within the range. With range 512 to 1024 and step 64, a
            // size of 768 passes because (768-512) % 64 == 0, but 800 fails with remainder 32.
            if(keysize >= getMinSize(attr) && keysize <= getMaxSize(attr) && (getStep(attr) == 0 || (keysize - getMinSize(attr)) % getStep(attr) == 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always throws. The message uses the smallest minimum and the largest maximum across all
     * ranges, plus the step of the first range whose step is nonzero. An empty array reports all
     * zeros.
     */
    public static void throwInvalidKeySize(KeySizeRange[] attrs)
            throws CryptoException {
        int minSize = 0;
        int maxSize = 0;
        int step = 0;

        for(int i = 0; i < attrs.length; i++) {
            KeySizeRange attr = attrs[i];

            if(minSize == 0 || getMinSize(attr) < minSize) {
                minSize = getMinSize(attr);
            }

            if(maxSize == 0 || getMaxSize(attr) > maxSize) {
                maxSize = getMaxSize(attr);
            }

            if(step == 0) {
                step = getStep(attr);
            }
        }

        throw new CryptoException("Invalid key size: must be a multiple of " + step + " bits between " + minSize + " and " + maxSize + ".");
    }

    /** Provider of key pair generation for an asymmetric algorithm ("rsa"). */
    public static java.security.Provider providerFor(String algorithm) {
        // Security.getProviders returns null when no installed provider offers the service, and
        // indexing that throws NullPointerException. Otherwise the first provider in preference
        // order is returned.
        return java.security.Security.getProviders("KeyPairGenerator." + algorithm.toUpperCase())[0];
    }

    /** Hash names by number: 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 5 RIPEMD-160, 6 MD2, 7 MD5, 8 MD5+SHA-1. */
    public static String hashAlgorithmName(int algorithm) {
        String[] names = {"sha1", "sha224", "sha256", "sha384", "sha512", "ripemd160", "md2", "md5", "md5sha1"};
        // Any index outside 0 to 8 fails with AppException code 101.
        if (algorithm < 0 || algorithm >= names.length)
            throw new AppException(101, "Unsupported hash algorithm: " + algorithm);
        return names[algorithm];
    }

    /** Adds data to the digest; when last, puts the hash in out. */
    public static void updateDigest(Digest digest, byte[] data, int length, boolean last, StringEditor out) {
        // Data is always read from offset 0. The hash is fetched only on the last call, so earlier
        // calls just accumulate.
        digest.update(data, 0, length);
        if (last)
            out.setBytes(digest.getDigestBytes());
    }

    /** Base64 of the first length bytes into out. */
    public static void encode(byte[] data, int length, StringEditor out) {
        // Only the first length bytes are copied and encoded; the rest of data is ignored.
        out.setBytes(Base64.encode(1, Base64.copyRange(data, 0, length)));
    }

    public static void decode(String text, StringEditor out) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the text reaches the decoder
        // byte for byte.
        out.setBytes(Base64.decode(1, text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
    }

    public static boolean fileExists(String name) {
        return new java.io.File(name).isFile();
    }

    /** Key number without sign bytes beyond the key size. */
    public static byte[] padToKeySize(byte[] value, int keySize) {
        int i = 0;
        while (value.length - i > (keySize + 7) / 8 && value[i] == 0) i++;
        return Base64.copyRange(value, i, value.length - i);
    }
}
