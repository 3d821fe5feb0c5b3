package belvomex.dynamicscrm.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import belvomex.dynamicscrm.RSBException;

class SqlFunctionFormattersTest {
    private static final String[] NONE = new String[0];

    @Test
    void stringFunctionsFormatTheirArguments() throws RSBException {
        assertEquals("ABC", new upper().format(new String[] {"abc"}, NONE));
        assertEquals("ab", new left().format(new String[] {"abc"}, new String[] {"2"}));
        assertEquals("123.5", new str().format(new String[] {"123.45"}, new String[] {"7", "1"}));
        assertEquals("10.00", new str().format(new String[] {"9.999"}, new String[] {"10", "2"}));
    }

    @Test
    void datePartsGiveSqlServerValues() throws RSBException {
        assertEquals("2010-12-31 23:59:59.005", new datetime2fromparts().format(new String[] {"2010", "12", "31", "23", "59", "59", "5", "3"}, NONE));
        assertEquals("53", new datepart().format(new String[] {"isowk", "2021-01-03"}, NONE));
    }

    @Test
    void patindexMatchesOneCharacterPerUnderscoreAndLiteralDots() throws RSBException {
        assertEquals("7", new patindex().format(new String[] {"%a_c%", "xaxxc abc"}));
        assertEquals("5", new patindex().format(new String[] {"%a.c%", "abc a.c"}));
    }

    @Test
    void wrongArgumentCountRaises() {
        assertThrows(RSBException.class, () -> new upper().format(new String[] {"a", "b"}, NONE));
        assertThrows(RSBException.class, () -> new left().format(new String[] {"a"}, NONE));
    }
}
