package LanveZa;

/** Name comparison of the SQL and schema layers: equal ignoring case, null only equal to null. */
public class ArrayUtils {
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
