package LanveZa;

/** Name comparison of the SQL and schema layers: equal ignoring case, null only equal to null. */
public class ArrayUtils {
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Splits at sep (trimmed parts); no value gives no parts. */
	public static String[] split(String s, String sep, boolean removeEmpty) {
		return s == null ? new String[0] : StringUtils.splitTrimmed(s, removeEmpty, sep);
	}
}
