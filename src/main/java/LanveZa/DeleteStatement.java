package LanveZa;

/**
 * DELETE [FROM] table [WHERE ...], or DELETE FROM table WHERE EXISTS SELECT ... (deletes the rows read).
 */
public class DeleteStatement extends SelectBuilder
{
	private SelectParser selectQuery;

	public DeleteStatement() {}

	public DeleteStatement(TokenStream st) throws Exception
	{
		if (st.peek().equals("FROM")) st.next();
		table = st.next();
		if (table.isEnd())
			throw st.error("Expected table name but statement ended prematurely.");
		prefix = table.text;
		if (st.peek().equals("WHERE"))
		{
			st.next();
			if (st.peek().equals("EXISTS"))
			{
				st.next();
				st.expect("SELECT");
				selectQuery = new SelectParser(st);
				return;
			}
			where = parseCriteria(st);
		}
		parseEnd(st);
	}

	/** The SELECT giving the rows of a DELETE ... WHERE EXISTS SELECT, or null. */
	public SelectParser getSelectQuery()
	{
		return selectQuery;
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new DeleteStatement();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(nq.quote(prefix));
		if (selectQuery != null)
			return sb.append(" WHERE EXISTS ").append(selectQuery.toSql(nq)).toString();
		if (where != null)
		{
			sb.append(" WHERE ");
			appendWhere(sb, nq);
		}
		return sb.toString();
	}
}
