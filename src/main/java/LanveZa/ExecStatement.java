package LanveZa;

import java.util.ArrayList;

/**
 * EXEC[UTE] procedure [[@]name = value | value], ... or the JDBC escape {call procedure[(value, ...)]}: a named
 * parameter keeps its name ("@name", "name" or a quoted "[table:1]"), a positional one is named by its 1-based
 * position; '?' becomes a numbered parameter (@1, @2, ...).
 */
public class ExecStatement extends SelectBuilder
{
	public ArrayList<QueryExpr> parameters = new ArrayList<QueryExpr>();

	public ExecStatement() {}

	public ExecStatement(TokenStream st) throws Exception
	{
		boolean escape = st.current().equals("{");
		if (escape) st.expect("call");
		table = st.next();
		if (table.isEnd() || table.type != TokenType.Identifier)
			throw st.error("Expected procedure name but found: " + (table.isEnd() ? "end of statement" : table.text));
		prefix = table.text;
		boolean parens = escape && st.peek().equals("(");
		if (parens) st.next();
		while (!st.peek().isEnd() && !(escape && (st.peek().equals(")") || st.peek().equals("}"))))
		{
			GroupByItem t = st.next();
			QueryExpr qe = new QueryExpr(String.valueOf(parameters.size() + 1));
			if (t.type == TokenType.Identifier && st.peek().equals("="))
			{
				qe.name = t.text;
				st.next();
				t = st.next();
			}
			if (t.equals(GroupByItem.PARAMETER))
				t = new GroupByItem("@" + paramCounter++, TokenType.Identifier);
			if (!t.isConstant() && t.type != TokenType.Identifier)
				throw st.error("Expected parameter value but found: " + (t.isEnd() ? "end of statement" : t.text));
			qe.token = t;
			qe.value = t;
			parameters.add(qe);
			if (!st.peek().equals(",")) break;
			st.next();
		}
		if (parens) st.expect(")");
		if (escape) st.expect("}");
		parseEnd(st);
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new ExecStatement();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		StringBuilder sb = new StringBuilder("EXEC ").append(nq.quote(prefix));
		for (int i = 0; i < parameters.size(); i++)
		{
			QueryExpr qe = parameters.get(i);
			sb.append(i > 0 ? ", " : " ");
			if (!qe.name.equals(String.valueOf(i + 1))) sb.append(qe.name.startsWith("@") ? qe.name : nq.quote(qe.name)).append(" = ");
			sb.append(qe.value.toSql(nq));
		}
		return sb.toString();
	}
}
