package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class StreamCodecTest {
	static final byte[] DATA = "zlib and gzip through StreamCodec, zlib and gzip again. ".repeat(40).getBytes(StandardCharsets.US_ASCII);

	static StreamCodec codec(int type) {
		StreamCodec c = new StreamCodec(null, null);
		c.setType(type);
		return c;
	}

	@Test
	void zlibInteroperatesWithJdkAndChecksAdler32() throws Exception {
		byte[] z = codec(StreamCodec.TYPE_ZLIB).encode(DATA);
		assertTrue(z.length < DATA.length);
		java.util.zip.Adler32 adler = new java.util.zip.Adler32();
		adler.update(DATA);
		assertEquals(adler.getValue(), ((z[z.length - 4] & 0xFFL) << 24) | ((z[z.length - 3] & 0xFF) << 16)
				| ((z[z.length - 2] & 0xFF) << 8) | (z[z.length - 1] & 0xFF));
		assertArrayEquals(DATA, new InflaterInputStream(new ByteArrayInputStream(z)).readAllBytes());

		ByteArrayOutputStream jdk = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(jdk, new Deflater(9))) {
			d.write(DATA);
		}
		assertArrayEquals(DATA, codec(StreamCodec.TYPE_ZLIB).decode(jdk.toByteArray()));

		z[z.length - 1] ^= 1;
		assertThrows(CodedException.class, () -> codec(StreamCodec.TYPE_ZLIB).decode(z));
	}

	@Test
	void gzipInteroperatesWithJdk() throws Exception {
		byte[] gz = codec(StreamCodec.TYPE_GZIP).encode(DATA);
		assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes());

		ByteArrayOutputStream jdk = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(jdk)) {
			g.write(DATA);
		}
		assertArrayEquals(DATA, codec(StreamCodec.TYPE_GZIP).decode(jdk.toByteArray()));
		assertThrows(CodedException.class, () -> codec(StreamCodec.TYPE_GZIP).decode(DATA));
	}
}
