package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextUtilTest {
    @Test
    void generatesHexOfEncodedSourceHashAndTime() {
        IdSource source = new IdSource() {};
        String hash = "" + source.hashCode();
        long before = System.currentTimeMillis();
        String id = TextUtil.generateId(source, 1);
        assertTrue(id.matches("[0-9a-f]+"));
        String decoded = Base64.decodeText(1, Base64.decodeText(8, id));
        assertTrue(decoded.startsWith(hash));
        long seed = Long.parseLong(decoded.substring(hash.length())) - hash.hashCode();
        assertTrue(seed >= before && seed <= System.currentTimeMillis());

        assertThrows(IllegalArgumentException.class, () -> TextUtil.generateId(source, 99));
        assertEquals("joe@example.com", TextUtil.appendAtSuffix("joe", "Joe <ann@example.com>"));
    }
}
