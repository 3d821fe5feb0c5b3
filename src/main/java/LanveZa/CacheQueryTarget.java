package LanveZa;

/**
 * GETDELETED FROM table [WHERE ...]: the keys of the rows deleted at the source (mode 4, @x-http-method GETDELETED).
 */
public class CacheQueryTarget extends SelectBuilder
{
	public CacheQueryTarget() {}

	public CacheQueryTarget(TokenStream st) throws Exception
	{
		st.expect("FROM");
		table = st.nextIdentifier();
		prefix = table.text;
		if (st.peek().equals("WHERE"))
		{
			st.next();
			where = parseCriteria(st);
		}
		parseEnd(st);
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new CacheQueryTarget();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		StringBuilder sb = new StringBuilder("GETDELETED FROM ").append(nq.quote(prefix));
		if (where != null)
		{
			sb.append(" WHERE ");
			appendWhere(sb, nq);
		}
		return sb.toString();
	}
}
