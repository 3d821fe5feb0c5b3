package LanveZa;

public class XteaCipher2 extends CipherBase {
	private static int readBigEndianInt(byte[] b, int idx) {
		int ch0 = b[idx + 0] << 24;
		int ch1 = b[idx + 1] << 16;
		int ch2 = b[idx + 2] << 8;
		int ch3 = b[idx + 3] << 0;

		// Masks away sign extension: byte 0x80 shifted left 16 gives 0xFF800000 before masking,
		// and 0x00800000 after.
		ch0 &= 0xFF000000;
		ch1 &= 0x00FF0000;
		ch2 &= 0x0000FF00;
		ch3 &= 0x000000FF;

		return (ch0 | ch1 | ch2 | ch3);
	}

	private static void writeBigEndianInt(int i, byte[] b, int offset) {
		b[offset + 0] = (byte) (i >>> 24);
		b[offset + 1] = (byte) (i >>> 16);
		b[offset + 2] = (byte) (i >>> 8);
		b[offset + 3] = (byte) (i);
	}

	// Converts a byte array (of at least 16 bytes in size) to an array
	// of four ints, which is suitable for passing as a key to the encipher
	// and decipher methods
	static void bytesToKey(byte[] bBuf, int[] iBuf) {
		// bBuf needs at least 16 bytes and iBuf at least 4, read big-endian.
		for (int i = 0; i < 4; i++) {
			iBuf[i] = readBigEndianInt(bBuf, i * 4);
		}
	}

	// Enciphers a 64-bit block in the supplied bytearray.
	static void encipher(byte[] buf, int[] key, int rounds) {
		int delta = 0x9e3779b9;
		int sum = 0;
		int z = readBigEndianInt(buf, 0);
		int y = readBigEndianInt(buf, 4);

		for (int i = 0; i < rounds; i++) {
			sum += delta;
			// In Java, + binds tighter than ^, so this is ((y<<4)+k0) ^ (y+sum) ^ ((y>>>5)+k1).
			z += (y << 4) + key[0] ^ y + sum ^ (y >>> 5) + key[1];
			y += (z << 4) + key[2] ^ z + sum ^ (z >>> 5) + key[3];
		}

		writeBigEndianInt(z, buf, 0);
		writeBigEndianInt(y, buf, 4);
	}

	// Deciphers a 64-bit block in the supplied bytearray.
	static void decipher(byte[] buf, int[] key, int rounds) {
		int delta = 0x9e3779b9;
		// sum must start at delta*rounds modulo 2^32. For 32 rounds this is 0x9E3779B9*32 =
		// 0x13C6EF3720, truncated to 0xC6EF3720.
		int sum = (rounds == 32 ? 0xc6ef3720 : delta * rounds);
		int z = readBigEndianInt(buf, 0);
		int y = readBigEndianInt(buf, 4);

		for (int i = 0; i < rounds; i++) {
			// This undoes encipher's steps in reverse order: y first, then z, then sum.
			y -= (z << 4) + key[2] ^ z + sum ^ (z >>> 5) + key[3];
			z -= (y << 4) + key[0] ^ y + sum ^ (y >>> 5) + key[1];
			sum -= delta;
		}

		writeBigEndianInt(z, buf, 0);
		writeBigEndianInt(y, buf, 4);
	}

}
