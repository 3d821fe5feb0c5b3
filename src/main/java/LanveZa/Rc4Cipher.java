/*
 * RC4 stream cipher: createKeyState derives a 256-entry permutation from a key, and crypt XORs
 * bytes in place with the keystream, updating keyState and stateNums.
 */
package LanveZa;

public class Rc4Cipher extends CipherBase {

	// RC4 key schedule
	static int[] createKeyState(byte[] key) {
		int[] keyState = new int[256];

		for (int i = 0; i < 256; i++)
			keyState[i] = i;

		for (int i = 0, j = 0, t = 0; i < 256; i++) {
			// The key repeats cyclically, so an empty key makes the modulo throw
			// ArithmeticException.
			j = (j + keyState[i] + key[i % key.length]) & 0xff;
			t = keyState[i];
			keyState[i] = keyState[j];
			keyState[j] = t;
		}

		return keyState;
	}

	static void crypt(byte[] array, int[] keyState, int[] stateNums) {
		int i = stateNums[0];
		int j = stateNums[1];

		for (int k = 0, t = 0; k < array.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + keyState[i]) & 0xff;
			t = keyState[i];
			keyState[i] = keyState[j];
			keyState[j] = t;

			t = (keyState[i] + keyState[j]) & 0xff;

			array[k] = (byte) ((array[k] ^ keyState[t]) & 0xff);
		}

		// Storing i and j back lets the next call resume the same keystream.
		stateNums[0] = i;
		stateNums[1] = j;
	}

	static void decrypt(byte[] array, int[] keyState, int[] stateNums) {
		// decrypts in place
		crypt(array, keyState, stateNums);
	}

}
