package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TarEntryTest {
	@Test
	void modeFieldPermissionsSizeAndClone() throws Exception {
		TarEntry t = new TarEntry("dir/a.txt", "/nonexistent/a.txt");
		assertEquals("0100644\0", new String(t.getModeBytes(), StandardCharsets.US_ASCII));
		t.setPermissions("755");
		assertEquals("755", t.getModeString());
		assertEquals(129, assertThrows(CodedException.class, () -> t.setPermissions("758")).getCode());
		assertEquals(129, assertThrows(CodedException.class, () -> t.setPermissions("75")).getCode());

		assertEquals(-1, t.getSize());
		t.setDeclaredSize(10);
		t.setActualSize(7);
		assertEquals(7, t.getSize());

		TarEntry c = (TarEntry) t.clone();
		assertEquals("755", c.getModeString());
		assertNotSame(t.getModeBytes(), c.getModeBytes());
		assertEquals("a.txt", new TarEntry("x\\y/a.txt").getName());
	}
}
