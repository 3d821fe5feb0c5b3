package LanveZa;

import java.util.Vector;

/** Lookups in a list of NameValuePair headers or parameters. */
class HeaderUtils {
    /** The value of the first entry with this name (case ignored), or "". */
    static String getHeader(Vector headers, String name) {
        for (Object o : headers) {
            NameValuePair p = (NameValuePair) o;
            if (p.name.equalsIgnoreCase(name))
                return p.value;
        }
        return "";
    }
}
