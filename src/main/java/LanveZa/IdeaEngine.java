/*
 * Implements the IDEA block cipher on 8-byte blocks of 16-bit words, using 52 subkeys: 6 for each
 * of 8 rounds and 4 for the output step. expandKey derives the encryption subkeys from the key
 * bytes, and computeDecryptKey reorders and inverts them. cipherBlock runs either schedule in
 * place, so one routine serves both directions. mulMod and mulInverse work modulo 65537, where the
 * 16-bit value 0 stands for 65536.
 */
package LanveZa;

public class IdeaEngine extends CipherSpec {
    private static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] << 8) & 65280) | (data[offset + 1] & 0xff));
    }

    private static void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * The first keyBytes.length / 2 subkeys are read big-endian from the key. Each later subkey
     * takes 16 bits spanning two earlier words, which gives the 25-bit key rotation within each
     * group of eight. For i = 8 it joins the low 7 bits of subKeys[1] with the top 9 bits of
     * subKeys[2]. For i = 14 and 15 the indices wrap back to the start of the previous group.
     */
    static void expandKey(byte[] keyBytes, short[] subKeys) {
        for (int i = 0; i < subKeys.length; i++) {
            if (i < keyBytes.length / 2) {
                subKeys[i] = readShort(keyBytes, i * 2);
            } else {
                int prevIndex = (i + 1) % 8 != 0 ? i - 7 : i - 15;
                int prevPrevIndex = (i + 2) % 8 < 2 ? i - 14 : i - 6;
                subKeys[i] = (short) ((((subKeys[prevIndex] & 65535) << 9) | ((subKeys[prevPrevIndex] & 65535) >>> 7)) & 65535);
            }
        }
    }

    static void computeDecryptKey(byte[] keyBytes, short[] decryptKey) {
        short[] expandedKey = new short[52];
        expandKey(keyBytes, expandedKey);
        int j = 0 + 1;
        // Expanded subkeys 0 to 3 become the output step of the decryption schedule. The
        // multiplicative ones are inverted modulo 65537 and the additive ones are negated modulo
        // 65536.
        decryptKey[48] = mulInverse(expandedKey[0]);
        int j2 = j + 1;
        decryptKey[49] = (short) (-expandedKey[j] & 0xffff);
        int j3 = j2 + 1;
        decryptKey[50] = (short) (-expandedKey[j2] & 0xffff);
        int j4 = j3 + 1;
        decryptKey[51] = mulInverse(expandedKey[j3]);
        // Fills the rounds from the back while reading the expanded keys forwards. The two
        // middle-layer keys are copied unchanged. The two additive keys are swapped for inner
        // rounds but not for round index 0. For example, at i = 42, decryptKey[44] gets
        // -expanded[7] and decryptKey[43] gets -expanded[8].
        for (int i = 42; i >= 0; i -= 6) {
            int j5 = j4 + 1;
            decryptKey[i + 4] = expandedKey[j4];
            j4 = j5 + 1;
            decryptKey[i + 5] = expandedKey[j5];
            int j6 = j4 + 1;
            decryptKey[i] = mulInverse(expandedKey[j4]);
            if (i > 0) {
                int j7 = j6 + 1;
                decryptKey[i + 2] = (short) (-expandedKey[j6] & 0xffff);
                j4 = j7 + 1;
                decryptKey[i + 1] = (short) (-expandedKey[j7] & 0xffff);
            } else {
                int j8 = j6 + 1;
                decryptKey[1] = (short) (-expandedKey[j6] & 0xffff);
                j4 = j8 + 1;
                decryptKey[2] = (short) (-expandedKey[j8] & 0xffff);
            }
            decryptKey[i + 3] = mulInverse(expandedKey[j4]);
            j4++;
        }
    }

    /**
     * The last round's swap of x2 and x3 is undone in the output step, which writes x3 before x2.
     */
    static void cipherBlock(byte[] blockBytes, short[] key) {
        short x1 = readShort(blockBytes, 0);
        short x2 = readShort(blockBytes, 2);
        short x3 = readShort(blockBytes, 4);
        short x4 = readShort(blockBytes, 6);
        int r = 0;
        for (int round = 8; round > 0; round--) {
            short y1 = mulMod(x1, key[r++]);
            short y2 = (short) (x2 + key[r++] & 0xffff);
            short y3 = (short) (x3 + key[r++] & 0xffff);
            short y4 = mulMod(x4, key[r++]);
            short t0 = mulMod((short) (y1 ^ y3), key[r++]);
            short t1 = mulMod((short) (t0 + (y2 ^ y4) & 0xffff), key[r++]);
            short t2 = (short) (t1 + t0 & 0xffff);
            x1 = (short) (y1 ^ t1);
            x4 = (short) (y4 ^ t2);
            short swapped = (short) (t2 ^ y2);
            x2 = (short) (y3 ^ t1);
            x3 = swapped;
        }
        writeShort(mulMod(x1, key[r++]), blockBytes, 0);
        writeShort((short) (x3 + key[r++] & 0xffff), blockBytes, 2);
        writeShort((short) (x2 + key[r++] & 0xffff), blockBytes, 4);
        writeShort(mulMod(x4, key[r]), blockBytes, 6);
    }

    private static short mulMod(short a, short b) {
        short a2 = (short) (((a & 0xffff) - 1) & 0xffff);
        short b2 = (short) (((b & 0xffff) - 1) & 0xffff);
        int i = ((a2 & 0xffff) * (b2 & 0xffff)) + (a2 & 0xffff) + (b2 & 0xffff) + 1;
        short p = (short) (i & 0xffff);
        short q = (short) ((i >>> 16) & 0xffff);
        // Taking the high 16 bits from the low 16 reduces modulo 65537, because 65536 is -1 there.
        // For example, 2 and 3 give i = 6 and the result 6. If both inputs are 0 (each meaning
        // 65536), i wraps to 0, so p and q are 0 and the result is 1, matching 65536 × 65536 mod
        // 65537.
        return (short) ((((p & 0xffff) - (q & 0xffff)) + ((p & 0xffff) <= (q & 0xffff) ? 1 : 0)) & 0xffff);
    }

    private static short mulInverse(short a) {
        int x = a & 0xffff;
        // 0 (meaning 65536, which is -1) and 1 are their own inverses. For a = 2 the loop ends
        // with x2 = -32768, adjusted to 32769.
        if (x <= 1) {
            return a;
        }
        int x1 = 0;
        int x2 = 1;
        int t0 = 65537;
        while (true) {
            int q = t0 / x;
            int r = t0 % x;
            if (r != 0) {
                t0 = x;
                x = r;
                int t1 = x1;
                x1 = x2;
                x2 = t1 - (q * x2);
            } else if (x2 < 0) {
                x1 = x2 + 65537;
                return (short) (x1 & 0xffff);
            } else {
                return (short) (x2 & 0xffff);
            }
        }
    }
}
