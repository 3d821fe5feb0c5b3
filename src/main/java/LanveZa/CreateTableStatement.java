package LanveZa;

/**
 * CREATE TABLE [IF NOT EXISTS] table (column type[(size[, scale])] [PRIMARY KEY] [NOT NULL | NULL]
 * [DEFAULT value] [AUTO_INCREMENT | IDENTITY], ...). The columns are SelectColumns.
 */
public class CreateTableStatement extends SelectBuilder
{
	public boolean ifNotExists = false;

	public CreateTableStatement() {}

	public CreateTableStatement(TokenStream st) throws Exception
	{
		st.expect("TABLE");
		if (st.peek().equals("IF"))
		{
			st.next();
			st.expect("NOT");
			st.expect("EXISTS");
			ifNotExists = true;
		}
		table = st.nextIdentifier();
		prefix = table.text;
		st.expect("(");
		while (true)
		{
			GroupByItem name = st.nextIdentifier();
			SelectColumn col = new SelectColumn(name.text, st.nextIdentifier().text);
			col.token = name;
			if (st.peek().equals("("))
			{
				st.next();
				col.columnSize = Integer.parseInt(st.next().text);
				if (st.peek().equals(","))
				{
					st.next();
					col.scale = Integer.parseInt(st.next().text);
				}
				st.expect(")");
			}
			for (GroupByItem t = st.next(); !t.equals(",") && !t.equals(")"); t = st.next())
			{
				if (t.equals("PRIMARY")) { st.expect("KEY"); col.isKey = true; }
				else if (t.equals("NOT")) { st.expect("NULL"); col.isNullable = false; }
				else if (t.equals("NULL")) col.isNullable = true;
				else if (t.equals("DEFAULT")) col.columnDefault = st.next().text;
				else if (t.equals("AUTO_INCREMENT") || t.equals("IDENTITY")) col.autoIncrement = true;
				else throw st.error("Syntax error near: " + (t.isEnd() ? "end of statement" : t.text));
			}
			columns.add(col);
			if (st.current().equals(")")) break;
		}
		parseEnd(st);
	}

	@Override
	protected SelectBuilder newInstance()
	{
		return new CreateTableStatement();
	}

	@Override
	public String toSql(NameQuoter nq)
	{
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(ifNotExists ? "IF NOT EXISTS " : "").append(nq.quote(prefix)).append(" (");
		for (int i = 0; i < columns.size(); i++)
		{
			SelectColumn c = (SelectColumn) columns.get(i);
			sb.append(i > 0 ? ", " : "").append(nq.quote(c.columnName)).append(" ").append(c.dataType);
			if (c.columnSize >= 0) sb.append("(").append(c.columnSize).append(c.scale >= 0 ? ", " + c.scale : "").append(")");
			if (c.isKey) sb.append(" PRIMARY KEY");
			if (!c.isNullable) sb.append(" NOT NULL");
			if (c.columnDefault.length() > 0) sb.append(" DEFAULT ").append(new GroupByItem(c.columnDefault, TokenType.Str).toSql(nq));
			if (c.autoIncrement) sb.append(" AUTO_INCREMENT");
		}
		return sb.append(")").toString();
	}
}
