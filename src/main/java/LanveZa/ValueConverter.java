package LanveZa;

/** Renders a value as an SQL literal of the given type (numbers and booleans bare, text quoted). */
class ValueConverter {
	static String convert(String value, String type, NameQuoter settings) {
		if (value == null)
			return "NULL";
		Class<?> c = ExpressionUtils.toClass(type == null ? "string" : type);
		if (Number.class.isAssignableFrom(c) || c.isPrimitive())
			return value;
		return "'" + value.replace("'", "''") + "'";
	}
}
