package LanveZa;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers over settings strings, values and statement parameters.
 */
public class ExpressionUtils
{
	/**
	 * Parses "k=v;k2=v2" (a connection string): keys and values trimmed, a value may be quoted with ' or "
	 * (a doubled quote stands for itself) to hold ';'. Pairs without '=' are skipped.
	 */
	public static Hashtable<String, String> parseSettings(String text)
	{
		Hashtable<String, String> result = new Hashtable<String, String>();
		int i = 0, n = text == null ? 0 : text.length();
		while (i < n)
		{
			int eq = text.indexOf('=', i), semi = text.indexOf(';', i);
			if (eq < 0 || (semi >= 0 && semi < eq))
			{
				i = semi < 0 ? n : semi + 1;
				continue;
			}
			String key = text.substring(i, eq).trim();
			StringBuilder value = new StringBuilder();
			i = eq + 1;
			while (i < n && Character.isWhitespace(text.charAt(i))) i++;
			char q = i < n ? text.charAt(i) : 0;
			if (q == '\'' || q == '"')
			{
				for (i++; i < n; i++)
				{
					if (text.charAt(i) == q)
					{
						if (i + 1 < n && text.charAt(i + 1) == q) i++;
						else break;
					}
					value.append(text.charAt(i));
				}
				semi = text.indexOf(';', i);
			}
			else
			{
				semi = text.indexOf(';', i);
				value.append(text.substring(i, semi < 0 ? n : semi).trim());
			}
			if (key.length() > 0) result.put(key, value.toString());
			i = semi < 0 ? n : semi + 1;
		}
		return result;
	}

	public static int toInt(String value)
	{
		return Integer.parseInt(value.trim());
	}

	/** True for true/yes/y/1 in any case. */
	public static boolean isTrue(String value)
	{
		if (value == null) return false;
		String v = value.trim().toLowerCase();
		return v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1");
	}

	public static boolean isNumeric(Object value)
	{
		return value instanceof Number;
	}

	/** The value (or, when empty, dflt) as the given type: boolean, Class (a type name); null when both are empty. */
	public static Object convert(String value, Class<?> type, String dflt)
	{
		if (value == null || value.length() == 0) value = dflt;
		if (value == null || value.length() == 0) return null;
		if (type == boolean.class || type == Boolean.class) return isTrue(value);
		if (type == Class.class) return toClass(value);
		return value;
	}

	/** The Java class of a type name: RSB names (int, datetime...), xs: names and .NET names (System.Int32...). */
	public static Class<?> toClass(String typeName)
	{
		String t = typeName.toLowerCase().trim();
		t = t.substring(t.indexOf(':') + 1);
		t = t.startsWith("system.") ? t.substring(7) : t;
		if (t.equals("byte") || t.equals("sbyte") || t.equals("tinyint")) return Byte.class;
		if (t.equals("boolean") || t.equals("bool") || t.equals("bit")) return Boolean.TYPE;
		if (t.equals("int") || t.equals("int32") || t.equals("integer") || t.equals("int16") || t.equals("short") || t.equals("smallint")) return Integer.TYPE;
		if (t.equals("long") || t.equals("int64") || t.equals("bigint")) return Long.TYPE;
		if (t.equals("double") || t.equals("float") || t.equals("single") || t.equals("real")) return Double.TYPE;
		if (t.equals("decimal") || t.equals("numeric") || t.equals("money")) return BigDecimal.class;
		if (t.equals("date") || t.equals("datetime")) return java.sql.Date.class;
		if (t.equals("time") || t.equals("timespan")) return java.sql.Time.class;
		return String.class;
	}

	/** The parameter of that name; names compare without case and without a leading '@'. */
	public static OptionEntry findByName(List<OptionEntry> params, String name)
	{
		if (params == null || name == null) return null;
		String key = name.startsWith("@") ? name.substring(1) : name;
		for (OptionEntry p : params)
		{
			if (p.name != null && (p.name.startsWith("@") ? p.name.substring(1) : p.name).equalsIgnoreCase(key))
				return p;
		}
		return null;
	}

	/** The value compared with "column = value" anywhere in the criteria, or null. */
	public static GroupByItem findConstant(Criteria criteria, String column)
	{
		if (criteria instanceof LogicalCriteria)
		{
			GroupByItem v = findConstant(((LogicalCriteria) criteria).left, column);
			return v != null ? v : findConstant(((LogicalCriteria) criteria).right, column);
		}
		if (criteria instanceof ComparisonCriteria)
		{
			ComparisonCriteria cc = (ComparisonCriteria) criteria;
			if (cc.function == null && cc.operator.equals("=") && cc.left.equals(column) && cc.right.isConstant())
				return cc.right;
		}
		return null;
	}
}
