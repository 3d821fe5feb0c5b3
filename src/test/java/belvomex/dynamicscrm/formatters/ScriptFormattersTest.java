package belvomex.dynamicscrm.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// [attr | fmt(args)] as the script engine calls it: format(attribute values, arguments)
class ScriptFormattersTest {
    private static String fmt(RSBFormatter f, String value, String... args) throws RSBException {
        return f.format(new String[] {value}, args);
    }

    @Test
    void stringFormatters() throws RSBException {
        assertEquals("Hello World", fmt(new capitalizeall(), "hello world"));
        assertEquals("a+b+c", fmt(new replace(), "a-b-c", "-", "+"));
        assertEquals("b", fmt(new split(), "a,b,c", ",", "2"));
    }

    @Test
    void dateFormatters() throws RSBException {
        assertEquals("2024-03-01", fmt(new dateadd(), "2024-02-28", "day", "2", "yyyy-MM-dd", "yyyy-MM-dd"));
        assertEquals("60", fmt(new datediff(), "2024-03-01", "day", "2024-01-01"));
        assertEquals("2024/03/05 10:20", fmt(new todate(), "05.03.2024 10:20:30", "yyyy/MM/dd HH:mm", "dd.MM.yyyy HH:mm:ss"));
        assertEquals("true", fmt(new isleap(), "2024"));
        assertEquals("3", fmt(new month(), "2024-03-05"));
    }

    @Test
    void mathFormatters() throws RSBException {
        assertEquals("5", fmt(new add(), "2", "3"));
        assertEquals("3.14", fmt(new round(), "3.14159", "2"));
    }

    @Test
    void pathFormatters() throws RSBException {
        assertEquals("b.txt", fmt(new getfilename(), "/tmp/a/b.txt"));
        assertEquals(".txt", fmt(new getfileext(), "/tmp/a/b.txt"));
    }

    @Test
    void encodingFormatters() throws RSBException {
        assertEquals("&lt;a&gt;&amp;", fmt(new htmlencode(), "<a>&"));
        assertEquals("a+b%26c%3Dd", fmt(new urlencode(), "a b&c=d"));
        assertEquals("hello", fmt(new base64decode(), fmt(new base64encode(), "hello")));
    }

    @Test
    void hashFormatters() throws RSBException {
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", fmt(new md5hash(), "abc"));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", fmt(new sha1hash(), "abc"));
    }

    @Test
    void errorsRaiseRsbException() {
        RSBException missing = assertThrows(RSBException.class, () -> fmt(new tolower(), null));
        assertTrue(missing.getMessage().contains("does not exist"));
        RSBException interval = assertThrows(RSBException.class, () -> fmt(new dateadd(), "2024-02-28", "week", "2"));
        assertEquals("Wrong interval specified.", interval.getMessage());
    }
}
