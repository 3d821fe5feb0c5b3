package LanveZa;

/** RESET SCHEMA CACHE [seconds]: drops every cached schema, or those older than the given seconds. */
public class CacheResetOptions extends SelectBuilder
{
	public boolean clearAll;
	public int limit;

	public CacheResetOptions() {}

	public CacheResetOptions(TokenStream st) throws Exception
	{
		st.expect("SCHEMA");
		st.expect("CACHE");
		GroupByItem t = st.next();
		if (t.type == TokenType.Number) limit = Integer.parseInt(t.text);
		else st.back();
		clearAll = limit <= 0;
		parseEnd(st);
	}

	@Override
	protected SelectBuilder newInstance()
	{
		CacheResetOptions r = new CacheResetOptions();
		r.clearAll = clearAll;
		r.limit = limit;
		return r;
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		return "RESET SCHEMA CACHE" + (clearAll ? "" : " " + limit);
	}
}
