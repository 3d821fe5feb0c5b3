package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PasswordInputStreamTest {
	// zipcrypto.zip: hello.txt stored by `zip -P secret`
	@Test
	void decryptsZipCryptoEntryAndRejectsWrongPassword() throws Exception {
		byte[] zip = getClass().getResourceAsStream("zipcrypto.zip").readAllBytes();
		ByteBuffer h = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x04034b50, h.getInt(0));
		long crc = h.getInt(14) & 0xFFFFFFFFL, time = h.getShort(10) & 0xFFFF;
		int size = h.getInt(18), data = 30 + h.getShort(26) + h.getShort(28);

		PasswordInputStream in = new PasswordInputStream(new ByteArrayInputStream(zip, data, size),
				"secret".getBytes(StandardCharsets.US_ASCII), crc, time);
		assertEquals("Hello from a ZipCrypto entry.\n", new String(in.readAllBytes(), StandardCharsets.US_ASCII));

		CodedException e = assertThrows(CodedException.class, () -> new PasswordInputStream(
				new ByteArrayInputStream(zip, data, size), "wrong".getBytes(StandardCharsets.US_ASCII), crc, time));
		assertEquals(105, e.getCode());
	}
}
