/*
 * Implements an XTEA-style cipher with a 64-bit block and a 128-bit key. The key is unpacked into
 * four big-endian ints, and each transform from createEncryptor or createDecryptor runs encipher
 * or decipher in place on its 8-byte block. Both directions use the configured rounds (32 by
 * default) and format 1. In modes 3 and 4 the decryptor also enciphers.
 */
package LanveZa;

public class XteaEngine extends SymmetricCipher {

    /**
     * helper methods
     */

    private static int readInt(byte[] b, int i)
    {
        // Reads four bytes big-endian. The masks drop the sign extension that promoting a negative
        // byte to int would add.
        return b[i] << 24 & 0xff000000 | b[i + 1] << 16 & 0xff0000 | b[i + 2] << 8 & 0xff00 | b[i + 3] & 0xff;
    }

    private static void writeInt(int i, byte[] b, int j)
    {
        b[j] = (byte)(i >>> 24);
        b[j + 1] = (byte)(i >>> 16);
        b[j + 2] = (byte)(i >>> 8);
        b[j + 3] = (byte)i;
    }

    static void unpackKey(byte[] bytes, int[] ints)
    {
        for(int i = 0; i < 4; i++)
        {
            // Only the first 16 key bytes are read, and a shorter key throws.
            ints[i] = readInt(bytes, i * 4);
        }
    }
    /**
     * encipher
     */

    static void encipher(byte[] inp, int[] keys, int numRounds, int format)
    {
        int delta = 0x9e3779b9;
        // sum wraps modulo 2^32 through plain int overflow, which decipher relies on to retrace it
        // exactly.
        int sum = 0;
        int v0 = readInt(inp, 0);
        int v1 = readInt(inp, 4);
        if(format == 0)
        {
            // format 0 adds (v >>> 5) to v before the XOR, unlike the standard round
            for(int round = 0; round < numRounds; round++)
            {
                // Since + binds tighter than ^, this parses as (v1<<4) ^ ((v1>>>5)+v1) ^ (sum +
                // key).
                v0 += v1 << 4 ^ (v1 >>> 5) + v1 ^ sum + keys[sum & 3];
                sum += delta;
                v1 += v0 << 4 ^ (v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
            }

        } else
        {
            for(int round = 0; round < numRounds; round++)
            {
                // Shifts bind tighter than ^, so this is ((v1<<4 ^ v1>>>5) + v1) ^ (sum + key).
                v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
                sum += delta;
                v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
            }

        }
        writeInt(v0, inp, 0);
        writeInt(v1, inp, 4);
    }

    /**
     * decipher
     */

    static void decipher(byte[] inp, int[] keys, int numRounds, int format) {
        int delta = 0x9e3779b9;
        // The start is the final encryption sum. For 32 rounds the literal equals 0x9e3779b9 * 32
        // truncated to 32 bits, the same value the general formula gives.
        int sum = numRounds != 32 ? delta * numRounds : 0xc6ef3720;
        int v0 = readInt(inp, 0);
        int v1 = readInt(inp, 4);

        if(format == 0) {
            // format 0 adds (v >>> 5) to v before the XOR, unlike the standard round
            for(int round = 0; round < numRounds; round++) {
                // Undoes each round in reverse: v1 first with the current sum, then sum steps
                // back, then v0.
                v1 -= v0 << 4 ^ (v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
                sum -= delta;
                v0 -= v1 << 4 ^ (v1 >>> 5) + v1 ^ sum + keys[sum & 3];
            }
        } else {
            for(int round = 0; round < numRounds; round++) {
                v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
                sum -= delta;
                v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
            }
        }

        writeInt(v0, inp, 0);
        writeInt(v1, inp, 4);
    }

    public XteaEngine() {
        legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        keySize = 128;
        rounds = 32;
    }

    private CryptoTransform transform(byte[] key, byte[] iv, boolean encrypt) {
        int[] keys = new int[4];
        unpackKey(key, keys);
        // The anonymous transform captures keys and encrypt and works in place on the inherited
        // block.
        CipherBase t = new CipherBase(iv, 8, 8, mode, padding) {
            @Override
            protected void transform() {
                // Modes 3 and 4 encipher even in a decryptor; the other modes follow encrypt.
                if (encrypt || mode == 3 || mode == 4)
                    encipher(block, keys, rounds, 1);
                else
                    decipher(block, keys, rounds, 1);
            }
        };
        // The direction flag is set after construction, on the transform that is returned.
        t.encrypting = encrypt;
        return t;
    }

    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return transform(key, iv, true);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return transform(key, iv, false);
    }
}
