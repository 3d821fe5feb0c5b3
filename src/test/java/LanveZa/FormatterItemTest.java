package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.formatters.abs;
import belvomex.dynamicscrm.formatters.def;
import org.junit.jupiter.api.Test;

class FormatterItemTest {
  @Test
  void formatterAsSqlFunctionTakesItsArgumentBoundsFromInfoAndFormats() throws Exception {
    FormatterItem abs = new FormatterItem("ABS", new abs());
    assertEquals(1, abs.minArgs);
    assertEquals(1, abs.maxArgs);
    assertEquals("5", abs.compute(null, null, new String[] { "-5" }, new String[0]));
    assertThrows(RSBException.class, () -> abs.compute(null, null, new String[0], new String[0]));
    FormatterItem def = new FormatterItem("DEF", new def());
    assertEquals(3, def.maxArgs);
    assertEquals("string", def.dataType);
  }
}
