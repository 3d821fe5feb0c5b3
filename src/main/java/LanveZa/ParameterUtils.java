package LanveZa;

import java.util.Vector;

/** Parses header parameters "name=value; name2="quoted value"" into NameValuePairs. */
class ParameterUtils {
    static Vector parse(String params) {
        Vector result = new Vector();
        for (String part : params.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0)
                continue;
            NameValuePair p = new NameValuePair();
            p.name = part.substring(0, eq).trim();
            p.value = part.substring(eq + 1).trim();
            if (p.value.length() >= 2 && p.value.startsWith("\"") && p.value.endsWith("\""))
                p.value = p.value.substring(1, p.value.length() - 1);
            result.addElement(p);
        }
        return result;
    }
}
