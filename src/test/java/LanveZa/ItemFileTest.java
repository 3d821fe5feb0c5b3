package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.dynamicscrm.RSBException;

/** rsbWriteItem / rsbReadItem: an item to a vCard file and back; XML prefix filter and write errors. */
class ItemFileTest {
  private final List<PropertyBag> pushed = new ArrayList<>();

  private void run(String op, String... inputs) throws Exception {
    PropertyBag in = new PropertyBag();
    for (int i = 0; i < inputs.length; i += 2) in.setAttribute(inputs[i], inputs[i + 1]);
    pushed.clear();
    new RequestContext().execute(op, in, (r, item) -> pushed.add(PropertyBag.copyItem(item, true)), null, null);
  }

  @Test
  void vcardRoundTrip(@TempDir Path dir) throws Exception {
    String file = dir.resolve("alice.vcf").toString();
    run("rsbWriteItem", "file", file, "format", "VCARD", "cardpropertyonly", "true", "prefix", "*:*", "fn", "Alice Smith",
        "n", "Smith;Alice;;;", "tel", "tel:+1-555-0100", "params:tel@type", "WORK", "email#1", "alice@example.org", "email#2", "al@example.org");
    String text = Files.readString(Path.of(file));
    assertTrue(text.startsWith("BEGIN:VCARD\r\n") && text.endsWith("END:VCARD\r\n"), text);
    assertTrue(text.contains("TEL;TYPE=WORK:tel:+1-555-0100\r\n") && !text.contains("FILE"), text);
    run("rsbReadItem", "file", file, "format", "VCARD");
    PropertyBag card = pushed.get(0);
    assertEquals("Alice Smith", card.getValue("rss:title"));
    assertEquals("Smith", card.getValue("familyname"));
    assertEquals("Alice", card.getValue("givenname"));
    assertEquals("+1-555-0100", card.getValue("tel"));
    assertEquals("WORK", card.getValue("tel_type"));
    assertEquals("alice@example.org", card.getValue("email#1"));
    assertEquals("al@example.org", card.getValue("email#2"));
    Files.writeString(Path.of(file), "BEGIN:VCARD\r\nFN:Bo\r\nX-PET:cat\r\nEND:VCARD\r\nBEGIN:VCARD\r\nFN:Cy\r\nEND:VCARD\r\n");
    run("rsbReadItem", "file", file, "format", "VCARD");
    assertEquals("cat", pushed.get(0).getValue("X-PET"));
    assertEquals("Cy", pushed.get(1).getValue("rss:title"));
    run("rsbReadItem", "file", file, "format", "VCARD", "cardpropertyonly", "true");
    assertNull(pushed.get(0).getValue("X-PET"));
  }

  @Test
  void vcardMultiLineNoteRoundTrip(@TempDir Path dir) throws Exception {
    String file = dir.resolve("ann.vcf").toString();
    run("rsbWriteItem", "file", file, "format", "VCARD", "cardpropertyonly", "true", "prefix", "*:*", "fn", "Ann", "note", "Line one\nin C:\\temp");
    assertTrue(Files.readString(Path.of(file)).contains("\r\nNOTE:Line one\\nin C:\\\\temp\r\n"), Files.readString(Path.of(file)));
    run("rsbReadItem", "file", file, "format", "VCARD");
    assertEquals("Line one\nin C:\\temp", pushed.get(0).getValue("note"));
  }

  @Test
  void xmlPrefixFilterAndWriteErrors(@TempDir Path dir) throws Exception {
    String file = dir.resolve("item.xml").toString();
    run("rsbWriteItem", "file", file, "prefix", "c", "c:name", "A & B <x>", "c:city", "Oslo");
    String xml = Files.readString(Path.of(file));
    assertTrue(xml.startsWith("<rsb:item><c:") && xml.endsWith("</rsb:item>") && xml.length() == 78, xml);
    assertTrue(xml.contains("<c:name>A &amp; B &lt;x&gt;</c:name>") && xml.contains("<c:city>Oslo</c:city>"), xml);
    RSBException e = assertThrows(RSBException.class, () -> run("rsbWriteItem", "file", file + "2", "format", "PDF"));
    assertEquals("rsb:format", e.getCode());
    e = assertThrows(RSBException.class, () -> run("rsbWriteItem", "file", file, "overwrite", "false"));
    assertEquals("rsb:write", e.getCode());
    e = assertThrows(RSBException.class, () -> run("rsbWriteItem", "file", file, "format", "VCARD", "prefix#1", "a", "prefix#2", "b"));
    assertTrue(e.getMessage().startsWith("More than one value is available for the attribute 'prefix'"), e.getMessage());
  }
}
