/*
 * Decrypts a stream as it is read with a keyed RandomPool. The constructor reads and checks a
 * 12-byte header at once, throwing CodedException 105 on a wrong key. Each later byte is XORed
 * with the pool's next byte, and the plaintext is fed back, so bytes must be read strictly in
 * order.
 */
package LanveZa;

import java.io.IOException;
import java.io.InputStream;

class PasswordInputStream extends InputStream {
	RandomPool cipher;
	InputStream source;
	long keyLow;
	long keyHigh;

	public PasswordInputStream(InputStream source, byte[] key, long keyLow,
			long keyHigh) throws IOException {
		this.source = source;
		this.cipher = new RandomPool(key);
		this.keyLow = keyLow;
		this.keyHigh = keyHigh;
		verifyPassword();
	}

	// The 12-byte header is decrypted with the key. If the decrypted final
	// byte matches one of the two check bytes then we accept the key.
	private void verifyPassword() throws IOException {
		int decryptedByte;
		for (int i = 0; i < 12; i++) {
			decryptedByte = source.read();
			if (i == 11) {
				byte b = (byte) (decryptedByte ^ cipher.nextByte());
				if (((b != (byte) (keyLow >> 24)))
						&& ((b != (byte) (keyHigh >> 8)))) {
					throw new CodedException(105,
							"The password supplied is incorrect.");
				}
			}
			cipher.update((byte) (decryptedByte ^ cipher.nextByte()));
		}
	}

	public int read() throws IOException {
		int v = source.read();
		if (v == -1)
			return -1;
		// The decrypted value, not the raw byte, updates the pool; end of stream returns -1
		// without touching it.
		v = (v & 0xFF) ^ cipher.nextByte();
		cipher.update((byte) v);
		return v & 0xFF;
	}

	public int read(byte[] data, int offset, int length) throws IOException {
		int i;
		// When the source returns -1 the loop does not run and -1 is passed through.
		int l = source.read(data, offset, length);
		for (i = 0; i < l; i++) {
			data[offset + i] = (byte) ((data[offset + i] & 0xFF) ^ cipher.nextByte());
			cipher.update(data[offset + i]);
		}
		return l;
	}
}
