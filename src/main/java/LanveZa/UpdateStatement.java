package LanveZa;

/**
 * UPDATE table SET c1 = v1, ... [WHERE ...], or UPDATE table (c1, ...) SELECT ... (one update per row read).
 */
public class UpdateStatement extends SelectBuilder
{
	private SelectParser selectJob;

	public UpdateStatement() {}

	public UpdateStatement(TokenStream st) throws Exception
	{
		table = st.next();
		if (table.isEnd())
			throw st.error("Expected table name but statement ended prematurely.");
		prefix = table.text;
		if (st.peek().equals("("))
		{
			st.next();
			parseNames(st, ")");
			st.expect("SELECT");
			selectJob = new SelectParser(st);
			if (selectJob.columns.size() != columns.size())
				throw st.error("SQL column count does not match.");
			return;
		}
		st.expect("SET");
		while (true)
		{
			GroupByItem name = st.next();
			if (name.type != TokenType.Identifier || name.isParameter())
				throw st.error("Expected column name but found: " + (name.isEnd() ? "end of statement" : name.text));
			st.expect("=");
			QueryExpr qe = new QueryExpr(name.text);
			qe.token = name;
			qe.value = st.next();
			if (qe.value.isEnd() || (qe.value.type == TokenType.Operator && !qe.value.equals(GroupByItem.PARAMETER)))
				throw st.error("Expected value for column " + name.text + " but found: " + (qe.value.isEnd() ? "end of statement" : qe.value.text));
			if (qe.value.equals(GroupByItem.PARAMETER))
				qe.value = new GroupByItem("@" + paramCounter++, TokenType.Identifier);
			columns.add(qe);
			if (!st.peek().equals(",")) break;
			st.next();
		}
		if (st.peek().equals("WHERE"))
		{
			st.next();
			where = parseCriteria(st);
		}
		parseEnd(st);
	}

	/** The SELECT giving the rows of an UPDATE-SELECT, or null. */
	public SelectParser getSelectJob()
	{
		return selectJob;
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new UpdateStatement();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		StringBuilder sb = new StringBuilder("UPDATE ").append(nq.quote(prefix));
		for (int i = 0; i < columns.size(); i++)
		{
			sb.append(i > 0 ? ", " : selectJob != null ? " (" : " SET ").append(nq.quote(columns.get(i).name));
			if (selectJob == null) sb.append(" = ").append(columns.get(i).value.toSql(nq));
		}
		if (selectJob != null)
			return sb.append(") ").append(selectJob.toSql(nq)).toString();
		if (where != null)
		{
			sb.append(" WHERE ");
			appendWhere(sb, nq);
		}
		return sb.toString();
	}
}
