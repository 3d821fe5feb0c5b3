package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {
	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void splitTeeBufferingBase64AndDotStuffingStreams(@TempDir Path dir) throws Exception {
		SplitFileOutputStream split = new SplitFileOutputStream(dir.resolve("part??.bin").toString(), 4, false);
		split.write(bytes("0123456789"));
		split.close();
		assertEquals("0123", Files.readString(dir.resolve("part00.bin")));
		assertEquals("4567", Files.readString(dir.resolve("part01.bin")));
		assertEquals("89", Files.readString(dir.resolve("part02.bin")));
		Asn1Exception e = assertThrows(Asn1Exception.class,
				() -> new SplitFileOutputStream(dir.resolve("part??.bin").toString(), 4, false));
		assertEquals(8, e.getCode());

		ByteArrayOutputStream stream = new ByteArrayOutputStream(), sink = new ByteArrayOutputStream();
		TeeOutputStream tee = new TeeOutputStream(stream, sink::write);
		tee.writeBytes(bytes("xtee-datax"), 1, 8);
		tee.close();
		assertEquals("tee-data", stream.toString(StandardCharsets.US_ASCII));
		assertEquals("tee-data", sink.toString(StandardCharsets.US_ASCII));

		List<byte[]> chunks = new ArrayList<>();
		BufferingOutputStream buffered = new BufferingOutputStream((d, n) -> chunks.add(Arrays.copyOf(d, n)));
		buffered.write(new byte[131072 + 5]);
		assertEquals(1, chunks.size());
		buffered.close();
		assertEquals(131072, chunks.get(0).length);
		assertEquals(5, chunks.get(1).length);
		assertEquals(106, assertThrows(AppException.class, () -> new BufferingOutputStream(null).flush()).getCode());

		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		String b64 = new String(new Base64InputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.US_ASCII);
		assertEquals(Base64.getMimeEncoder().encodeToString(data), b64);
		assertEquals("SGk=", new String(new Base64InputStream(new ByteArrayInputStream(bytes("Hi"))).readAllBytes()));

		byte[] stuffed = new DotStuffingInputStream(new ByteArrayInputStream(bytes(".a\nb.\n.\n"))).readAllBytes();
		assertEquals("..a\nb.\n..\n", new String(stuffed, StandardCharsets.US_ASCII));
	}
}
