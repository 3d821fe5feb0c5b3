package LanveZa;

/**
 * One SQL text as the driver runs it: the text and, when parsed, its statement (SELECT, INSERT, UPDATE,
 * DELETE, EXEC ({call ...}), CREATE TABLE, DROP TABLE, MEMORYQUERY, LOADMEMORYQUERY, CACHE, GETDELETED, RESET; an XML updategram is kept as its
 * text), with one getter per kind.
 */
public class StringUtil
{
	/** The parsed statement; null when the text was taken as is (parseQuery). */
	public SelectBuilder statement;
	private final String text;

	private StringUtil(String text, SelectBuilder statement)
	{
		this.text = text;
		this.statement = statement;
	}

	public static StringUtil parse(String sql) throws Exception
	{
		return parseNormalized(sql, false);
	}

	/** Parses sql; builder lets a WHERE end at an unmatched ')' (as SelectParser's builder mode). */
	public static StringUtil parseNormalized(String sql, boolean builder) throws Exception
	{
		if (sql.trim().startsWith("<")) return new StringUtil(sql, new ConstantString(sql));
		TokenStream ts = new TokenStream(sql);
		while (ts.current().type == TokenType.Comment) ts.next();
		GroupByItem t = ts.current();
		SelectBuilder st;
		if (t.isKeyword("SELECT")) st = new SelectParser(ts, builder);
		else if (t.isKeyword("INSERT")) st = new InsertStatement(ts);
		else if (t.isKeyword("UPDATE")) st = new UpdateStatement(ts);
		else if (t.isKeyword("DELETE")) st = new DeleteStatement(ts);
		else if (t.isKeyword("EXEC") || t.isKeyword("EXECUTE") || t.equals("{")) st = new ExecStatement(ts);
		else if (t.isKeyword("CREATE")) st = new CreateTableStatement(ts);
		else if (t.isKeyword("DROP")) st = new DropTableStatement(ts);
		else if (t.isKeyword("MEMORYQUERY")) st = new MemoryQueryCommand(ts);
		else if (t.isKeyword("LOADMEMORYQUERY")) st = new LoadMemoryQuery(ts);
		else if (t.isKeyword("CACHE")) st = new QueryStatement(ts);
		else if (t.isKeyword("GETDELETED")) st = new CacheQueryTarget(ts);
		else if (t.isKeyword("RESET")) st = new CacheResetOptions(ts);
		else throw ErrorFactory.create(400, "Unsupported SQL statement: " + (t.isEnd() ? "empty statement" : t.text) + ".");
		return new StringUtil(sql, st);
	}

	/** The text as is, unparsed (a pass-through query or a procedure name). */
	public static StringUtil parseQuery(String sql)
	{
		return new StringUtil(sql, null);
	}

	public static StringUtil fromStatement(SelectBuilder statement)
	{
		return new StringUtil(statement.toSql(), statement);
	}

	/** The name without its enclosing [brackets] or "quotes". */
	public static String normalizeName(String name)
	{
		if (name != null && name.length() > 1 && (name.startsWith("[") && name.endsWith("]") || name.startsWith("\"") && name.endsWith("\"")))
			return name.substring(1, name.length() - 1);
		return name;
	}

	public static boolean isSelect(String sql) throws Exception
	{
		TokenStream ts = new TokenStream(sql);
		while (ts.current().type == TokenType.Comment) ts.next();
		return ts.current().isKeyword("SELECT");
	}

	public String getText()
	{
		return text;
	}

	public String toSql()
	{
		return toSql(NameQuoter.DEFAULT);
	}

	public String toSql(NameQuoter quoter)
	{
		return statement == null ? text : statement.toSql(quoter);
	}

	/** The table (procedure) of the statement; unparsed, the text when it is one name, else "". */
	public String getTableName()
	{
		if (statement != null) return statement.prefix;
		try
		{
			TokenStream ts = new TokenStream(text);
			return ts.current().type == TokenType.Identifier && ts.peek().isEnd() ? ts.current().text : "";
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public SelectParser getSelect()
	{
		return statement instanceof SelectParser ? (SelectParser) statement : null;
	}

	public InsertStatement getInsert()
	{
		return statement instanceof InsertStatement ? (InsertStatement) statement : null;
	}

	public UpdateStatement getUpdate()
	{
		return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
	}

	public DeleteStatement getDelete()
	{
		return statement instanceof DeleteStatement ? (DeleteStatement) statement : null;
	}

	public ExecStatement getProcedure()
	{
		return statement instanceof ExecStatement ? (ExecStatement) statement : null;
	}

	public CreateTableStatement getCreateTable()
	{
		return statement instanceof CreateTableStatement ? (CreateTableStatement) statement : null;
	}

	public DropTableStatement getDropTable()
	{
		return statement instanceof DropTableStatement ? (DropTableStatement) statement : null;
	}

	public ConstantString getUpdategram()
	{
		return statement instanceof ConstantString ? (ConstantString) statement : null;
	}

	public QueryStatement getCacheStatement()
	{
		return statement instanceof QueryStatement ? (QueryStatement) statement : null;
	}

	public CacheQueryTarget getQueryTarget()
	{
		return statement instanceof CacheQueryTarget ? (CacheQueryTarget) statement : null;
	}

	public CacheResetOptions getResetCache()
	{
		return statement instanceof CacheResetOptions ? (CacheResetOptions) statement : null;
	}

	/** A SELECT over the system catalog tables only (asys_tables, asys_tablecolumns, ...). */
	public LocalQuery getSystemQuery()
	{
		SelectParser select = getSelect();
		if (select == null || !select.prefix.toLowerCase().startsWith("asys_")) return null;
		for (Join join : select.joins)
			if (join.tableName == null || !join.tableName.toLowerCase().startsWith("asys_")) return null;
		return new LocalQuery(select.prefix, text);
	}

	// The parser reads no statement of the following kinds (their syntax is not in the code): always null.
	public LocalQuery getCacheTableQuery()
	{
		return null;
	}

	public LocalQuery getCacheRefresh()
	{
		return null;
	}

	public LocalQuery getNativeQuery()
	{
		return null;
	}

	public LocalQuery getSourceQuery()
	{
		return null;
	}

	public SelectBuilder getTargetRef()
	{
		return null;
	}

	public SelectBuilder getTableOverride()
	{
		return null;
	}

	/** MEMORYQUERY / LOADMEMORYQUERY: nothing for the executor to run. */
	public SelectBuilder getNoOpStatement()
	{
		return statement instanceof MemoryQueryCommand || statement instanceof LoadMemoryQuery ? statement : null;
	}

	/** The SELECT inside the statement: a SELECT's subquery, or the SELECT of INSERT/UPDATE/DELETE ... SELECT. */
	public SelectParser getInnerSelect()
	{
		if (getSelect() != null) return getSelect().subquery;
		if (getInsert() != null) return getInsert().getSelectQuery();
		if (getUpdate() != null) return getUpdate().getSelectJob();
		return getDelete() != null ? getDelete().getSelectQuery() : null;
	}
}
