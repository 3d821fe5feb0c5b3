package LanveZa;

/** Matches a name against a SQL LIKE pattern ('%' any run, '_' one character), ignoring case. */
class NameMatcher {
	static boolean matches(String name, String pattern) {
		if (pattern == null || name == null) {
			return pattern == null;
		}
		StringBuilder regex = new StringBuilder("(?is)");
		for (char c : pattern.toCharArray()) {
			if (c == '%') regex.append(".*");
			else if (c == '_') regex.append('.');
			else regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return name.matches(regex.toString());
	}
}
