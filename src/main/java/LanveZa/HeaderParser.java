package LanveZa;

import java.util.Vector;

/** Parses a MIME header block ("Name: value" lines, folded lines continue the previous one). */
class HeaderParser {
    static void parse(Vector headers, String text) {
        NameValuePair last = null;
        for (String line : text.split("\r?\n")) {
            if (last != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                last.value += " " + line.trim();
            } else if (line.indexOf(':') > 0) {
                last = new NameValuePair();
                last.name = line.substring(0, line.indexOf(':')).trim();
                last.value = line.substring(line.indexOf(':') + 1).trim();
                headers.addElement(last);
            }
        }
    }
}
