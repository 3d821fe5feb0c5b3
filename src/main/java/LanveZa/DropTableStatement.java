package LanveZa;

/**
 * DROP TABLE [IF EXISTS] table.
 */
public class DropTableStatement extends SelectBuilder
{
	public boolean ifExists = false;

	public DropTableStatement() {}

	public DropTableStatement(TokenStream st) throws Exception
	{
		st.expect("TABLE");
		if (st.peek().equals("IF"))
		{
			st.next();
			st.expect("EXISTS");
			ifExists = true;
		}
		table = st.nextIdentifier();
		prefix = table.text;
		parseEnd(st);
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new DropTableStatement();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		return "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + nq.quote(prefix);
	}
}
