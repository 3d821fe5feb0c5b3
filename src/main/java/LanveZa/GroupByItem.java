package LanveZa;

/**
 * A token of an SQL statement: its text, its type and whether it was written in quotes or brackets.
 */
public class GroupByItem
{
	public static final GroupByItem EMPTY = new GroupByItem("", TokenType.UnquotedStr);
	public static final GroupByItem PARAMETER = new GroupByItem("?", TokenType.Operator);
	public static final GroupByItem NULL_VALUE = new GroupByItem("NULL", TokenType.Null);

	public String text;
	public TokenType type;
	public boolean quoted;

	public GroupByItem(String text, TokenType type)
	{
		this(text, false, type);
	}

	public GroupByItem(String text, boolean quoted, TokenType type)
	{
		this.text = text;
		this.quoted = quoted;
		this.type = type;
	}

	/** True at the end of the statement (end of text or ';'). */
	public boolean isEnd()
	{
		return !quoted && (text.length() == 0 || (type == TokenType.Operator && text.equals(";")));
	}

	public boolean isKeyword(String word)
	{
		return type == TokenType.Identifier && !quoted && text.equalsIgnoreCase(word);
	}

	public boolean isSymbol(String symbol)
	{
		return type == TokenType.Operator && text.equals(symbol);
	}

	public boolean isParameter()
	{
		return type == TokenType.Identifier && !quoted && text.startsWith("@");
	}

	public boolean isConstant()
	{
		return type == TokenType.Str || type == TokenType.Number || type == TokenType.Bool
			|| type == TokenType.Null || isParameter();
	}

	public boolean equals(String s)
	{
		return s != null && text.equalsIgnoreCase(s);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof String)
			return equals((String) o);
		if (!(o instanceof GroupByItem))
			return false;
		GroupByItem t = (GroupByItem) o;
		return t.type == type && t.quoted == quoted && t.text.equals(text);
	}

	@Override
	public int hashCode()
	{
		return text.hashCode() * 31 + type.hashCode();
	}

	/**
	 * Formats the token as SQL: names through the quoter, strings in single quotes, other values as written.
	 */
	public String toSql(NameQuoter quoter)
	{
		switch (type)
		{
			case Str:
				return "'" + text.replace("'", "''") + "'";
			case Identifier:
				return isParameter() ? text : quoter.quote(text);
			default:
				return text;
		}
	}

	@Override
	public String toString()
	{
		return text;
	}
}
