package LanveZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an SQL statement into tokens and walks them for the parsers. current() starts at the first token.
 * Identifiers ([quoted], "quoted", @params, dotted names as one token), string and number literals, '?'
 * placeholders, operators and comments (line and block) are recognised.
 */
public class TokenStream
{
	public int depth = 0;
	/** Nested statements ("(SELECT ...") open in the stream; parseEnd closes one at its ')'. */
	public int statementCount = 0;

	private final List<GroupByItem> tokens = new ArrayList<GroupByItem>();
	private int pos = 0;
	private int seen = 0;

	public TokenStream(String sql) throws Exception
	{
		int i = 0, n = sql.length();
		while (i < n)
		{
			char c = sql.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (sql.startsWith("--", i))
			{
				int end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
				tokens.add(new GroupByItem(sql.substring(i + 2, end).trim(), TokenType.Comment));
				i = end;
			}
			else if (sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				if (end < 0) throw error("Unterminated comment.");
				tokens.add(new GroupByItem(sql.substring(i + 2, end).trim(), TokenType.Comment));
				i = end + 2;
			}
			else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\''))
			{
				StringBuilder sb = new StringBuilder();
				i = readQuoted(sql, c == '\'' ? i : i + 1, '\'', sb);
				tokens.add(new GroupByItem(sb.toString(), true, TokenType.Str));
			}
			else if (isNameStart(c) || c == '[' || c == '"' || c == '`' || c == '*')
			{
				i = readName(sql, i);
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))
				|| (c == '-' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)) && !afterValue()))
			{
				int start = i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.'
					|| ((sql.charAt(i) == '+' || sql.charAt(i) == '-') && (sql.charAt(i - 1) == 'e' || sql.charAt(i - 1) == 'E'))))
					i++;
				tokens.add(new GroupByItem(sql.substring(start, i), TokenType.Number));
			}
			else
			{
				String op = String.valueOf(c);
				for (String two : new String[] { "<=", ">=", "<>", "!=", "||", "==" })
					if (sql.startsWith(two, i)) op = two;
				tokens.add(new GroupByItem(op, TokenType.Operator));
				i += op.length();
			}
		}
	}

	private static boolean isNameStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	private boolean afterValue()
	{
		if (tokens.isEmpty()) return false;
		GroupByItem last = tokens.get(tokens.size() - 1);
		return last.type != TokenType.Operator || last.equals(")");
	}

	/** Reads a (possibly dotted) name at i, adds its token and returns the index after it. */
	private int readName(String sql, int i) throws Exception
	{
		StringBuilder name = new StringBuilder();
		boolean quoted = false;
		int n = sql.length();
		while (true)
		{
			char c = sql.charAt(i);
			if (c == '[' || c == '"' || c == '`')
			{
				i = readQuoted(sql, i, c == '[' ? ']' : c, name);
				quoted = true;
			}
			else if (c == '*')
			{
				name.append(c);
				i++;
			}
			else
			{
				int start = i;
				while (i < n && (isNameStart(sql.charAt(i)) || Character.isDigit(sql.charAt(i))))
					i++;
				name.append(sql, start, i);
			}
			if (i + 1 < n && sql.charAt(i) == '.' && name.charAt(name.length() - 1) != '*'
				&& (isNameStart(sql.charAt(i + 1)) || "[\"`*".indexOf(sql.charAt(i + 1)) >= 0))
			{
				name.append('.');
				i++;
			}
			else
				break;
		}
		String text = name.toString();
		if (!quoted && (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")))
			tokens.add(new GroupByItem(text, TokenType.Bool));
		else if (!quoted && text.equalsIgnoreCase("NULL"))
			tokens.add(new GroupByItem(text, TokenType.Null));
		else
			tokens.add(new GroupByItem(text, quoted, TokenType.Identifier));
		return i;
	}

	/** Reads text quoted by sql[i] up to close (a doubled close stands for itself); returns the index after it. */
	private int readQuoted(String sql, int i, char close, StringBuilder sb) throws Exception
	{
		for (i++; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == close)
			{
				if (i + 1 < sql.length() && sql.charAt(i + 1) == close)
					i++;
				else
					return i + 1;
			}
			sb.append(c);
		}
		throw error("Unterminated quoted text: " + close);
	}

	public GroupByItem current()
	{
		return pos < tokens.size() ? tokens.get(pos) : GroupByItem.EMPTY;
	}

	public GroupByItem next()
	{
		if (pos < tokens.size()) pos++;
		if (pos > seen)
		{
			seen = pos;
			if (current().isKeyword("SELECT") && tokens.get(pos - 1).equals("("))
				statementCount++;
		}
		return current();
	}

	public GroupByItem peek()
	{
		return pos + 1 < tokens.size() ? tokens.get(pos + 1) : GroupByItem.EMPTY;
	}

	public GroupByItem back()
	{
		if (pos > 0) pos--;
		return current();
	}

	/** Reads the next token, which must be the given word or symbol. */
	public GroupByItem expect(String s) throws Exception
	{
		GroupByItem t = next();
		if (!t.equals(s))
			throw error("Expected '" + s + "' but found: " + (t.isEnd() ? "end of statement" : t.text));
		return t;
	}

	/** Reads the next token, which must be a name. */
	public GroupByItem nextIdentifier() throws Exception
	{
		GroupByItem t = next();
		if (t.type != TokenType.Identifier && t.type != TokenType.Str)
			throw error("Expected identifier but found: " + (t.isEnd() ? "end of statement" : t.text));
		return t;
	}

	/** The exception for a syntax error; the caller throws it. */
	public Exception error(String message)
	{
		return new Exception(message);
	}
}
