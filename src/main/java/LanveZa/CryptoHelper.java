package LanveZa;

import java.math.BigInteger;

public class CryptoHelper {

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

        throw new CryptoException("Symmetric algorithm \"" + algorithm + "\" is not supported.");
    }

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

    public static void fillRandomRange(byte[] data, int start, int amount) {
        fillFrom(createRandomOrNull("RNG"), data, start, amount);
    }

    public static void fillFrom(RandomGenerator gen, byte[] target,
                                int targetStart, int amount) {
        int maxSize = Math.min(amount, target.length - targetStart);
        byte[] tempBuf = new byte[maxSize];

        gen.fillBytes(tempBuf);

        System.arraycopy(tempBuf, 0, target, targetStart, maxSize);
    }

    /**
     * keys
     */

    public static byte[] toUnsignedBytes(BigInteger key) {
        return stripLeadingZero(key.toByteArray());
    }

    public static byte[] stripLeadingZero(byte[] keyBytes) {
        byte[] tempBuf;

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

            if(keysize >= getMinSize(attr) && keysize <= getMaxSize(attr) && (getStep(attr) == 0 || (keysize - getMinSize(attr)) % getStep(attr) == 0)) {
                return true;
            }
        }

        return false;
    }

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
}
