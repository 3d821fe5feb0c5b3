/*
 * Implements the RC4 key schedule and keystream XOR as static helpers.
 */
package LanveZa;

public class Rc4 extends SymmetricCipher {
    static int[] keySchedule(byte[] key) {
        int j = 0;
        int[] state = new int[256];

        int i;
        for(i = 0; i < 256; ++i) {
            state[i] = i;
        }

        for(i = 0; i < 256; ++i) {
            // Key bytes repeat cyclically. Adding a signed byte still works because the sum is
            // masked to 0..255. An empty key makes i % key.length throw ArithmeticException.
            j = j + state[i] + key[i % key.length] & 255;
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
        }

        return state;
    }

    static void crypt(byte[] data, int[] state, int[] indices) {
        int i = indices[0];
        int j = indices[1];

        int n;
        for(n = 0; n < data.length; ++n) {
            i = i + 1 & 255;
            j = j + state[i] & 255;
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
            tmp = state[i] + state[j] & 255;
            data[n] = (byte)((data[n] ^ state[tmp]) & 255);
        }

        // Storing i and j back lets a later call continue the same keystream, so data can be
        // processed in pieces.
        indices[0] = i;
        indices[1] = j;
    }

    static void cryptWithState(byte[] data, int[] state, int[] indices) {
        crypt(data, state, indices);
    }
}
