/*
 * Runs a parsed query against a connected ConnectionContext by turning it into a script service
 * call and wrapping the returned rows as a result set. execute checks the connection and resolves
 * the table name. It then handles CREATE and DROP TABLE through the sys_tables.rsd script, or
 * sends the work to buildResult or straight to executeSelect. executeSelect chooses the call type
 * and script path and binds arguments into a Hashtable of inputs, either from procedure parameters
 * or from the statement's SET columns and WHERE comparisons (bindStatement, addCriteria,
 * addComparison, putValue). It then calls callService and records the next page. The query and
 * tableName fields are shared state read by most private methods, and setQuery and setConnection
 * must both come before execute.
 */
package LanveZa;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

public class CacheStatus
{
	/**
	 * The parsed query that execute and every binding step read. setMode clears it, so it has to
	 * be set after any setMode call.
	 */
	private StringUtil query;

	private ConnectionContext connection = null;

	private int timeout = 60;

	/**
	 * 1 marks a plain table query: it selects named columns and forces a full refresh of the
	 * script path. 4 takes the procedure-binding path and uses sys_call.rsd when that script is
	 * found.
	 */
	private int mode = 1;

	/**
	 * Set by execute through resolveTableName and then read by executeSelect, buildResult and the
	 * DDL helpers during the same call.
	 */
	private String tableName = null;

	private int level = 1;

	/**
	 * When false, execute always goes to buildResult, and executeSelect calls the service with
	 * null inputs and call mode 0.
	 */
	private boolean parseSql = true;

	public static final String ROWS_NEXT_KEY = "rows@next";

	public CacheStatus()
	{
		// Read once per instance from the ParseSql setting. setParseSql can override it later.
		this.parseSql = Settings.instance.getBool("ParseSql", true);
	}

	public void setQuery(StringUtil query)
	{
		this.query = query;
	}

	public int getMode()
	{
		return this.mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		// Clearing the query forces a fresh setQuery after a mode change, because execute
		// dereferences the query without a null check.
		this.query = null;
	}

	public int getTimeout()
	{
		return this.timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public ConnectionContext getConnection()
	{
		return this.connection;
	}

	public void setConnection(ConnectionContext connection)
	{
		this.connection = connection;
	}

	/**
	 * rowsAffected is a one-element out array. It starts at -1 and only the write path in
	 * buildResult or a non-query result changes it. The mode parameter here holds call flags and
	 * is separate from the mode field.
	 */
	public ResultSetBase execute(int mode, List<OptionEntry> args, int[] rowsAffected) throws Exception
	{
		checkConnection();

		this.tableName = resolveTableName();

		rowsAffected[0] = -1;

		// flag 0x8 limits the result to the first row
		boolean fetchSingleRow = false;
		// For example, mode 9 gives 9 & 8 = 8, so only the first returned row is kept.
		if ((mode & 0x8) != 0)
		{
			fetchSingleRow = true;
		}

		// A query that names a procedure or a target reference is a service call. Even when it
		// carries a statement, it bypasses buildResult unless parsing is off.
		boolean isCallService = (this.query.getProcedure() != null) || (this.query.getTargetRef() != null);

		// DDL is handled before any select logic and always yields an empty result.
		if (this.query.getCreateTable() != null)
		{
			createTable();
			return new EmptyResult();
		}

		if (this.query.getDropTable() != null)
		{
			dropTable();
			return new EmptyResult();
		}

		if (((this.query.statement != null) && (!isCallService)) || (!this.parseSql))
		{
			return buildResult(fetchSingleRow, mode, args, rowsAffected);
		}

		List columns = getSelectColumns();
		List items = executeSelect(fetchSingleRow, args);

		rowsAffected[0] = -1;

		return new ResultBuilder(this.tableName, columns, items, this.connection).getResult();
	}

	/** Whether statements are parsed, so formula columns and constants can be read from them. */
	boolean hasParameters()
	{
		return this.parseSql;
	}

	void setParseSql(boolean parseSql)
	{
		this.parseSql = parseSql;
	}

	boolean isParseSql()
	{
		return this.parseSql;
	}

	/**
	 * Runs only if the first info item of sys_tables.rsd lists "post" in info:methods, checked
	 * case-insensitively (for example "GET,POST"). An existing table throws unless IF NOT EXISTS
	 * was given, in which case nothing is done. The table is created by calling the script with
	 * call mode 1, the same code used for inserts.
	 */
	private void createTable() throws Exception
	{
		String scriptName = "sys_tables.rsd";

		List scriptInfo = this.connection.getProcedureInfo(scriptName, true);
		String allMethods = ((RSBItem)scriptInfo.get(0)).getAttr("info:methods");
		if ((allMethods == null) || (!allMethods.toLowerCase().contains("post")))
			throw new Exception("The query cannot be executed: [CREATE TABLE] is not supported.");
		CreateTableStatement statement = this.query.getCreateTable();

		List existingTables = this.connection.getSchemaItems(TableType.ST_TABLE, statement.prefix);
		if (existingTables.size() > 0)
		{
			if (statement.ifNotExists) {
				return;
			}
			throw new Exception("The table [" + statement.prefix + "] already exists.");
		}

		Hashtable args = new Hashtable();
		args.put("table", statement.prefix);

		this.connection.callService(scriptName, args, 1, CallType.CALL_TABLE_DATA);
	}

	/**
	 * Mirrors createTable: the script must list "delete" in info:methods. A missing table returns
	 * silently under IF EXISTS and throws otherwise. The drop is sent with call mode 3, the delete
	 * code.
	 */
	private void dropTable() throws Exception
	{
		String scriptName = "sys_tables.rsd";
		List scriptInfo = this.connection.getProcedureInfo(scriptName, true);
		String allMethods = ((RSBItem)scriptInfo.get(0)).getAttr("info:methods");
		if ((allMethods == null) || (!allMethods.toLowerCase().contains("delete")))
			throw new Exception("The query cannot be executed: [DROP TABLE] is not supported.");
		DropTableStatement statement = this.query.getDropTable();

		List existingTables = this.connection.getSchemaItems(TableType.ST_TABLE, statement.prefix);
		if (existingTables.size() <= 0)
		{
			if (statement.ifExists) {
				return;
			}
			throw new Exception("The table [" + statement.prefix + "] does not exist.");
		}

		Hashtable args = new Hashtable();
		args.put("table", statement.prefix);

		this.connection.callService(scriptName, args, 3, CallType.CALL_TABLE_DATA);
	}

	private List<RSBItem> executeSelect(boolean fetchSingleRow, List<OptionEntry> args) throws Exception
	{
		ConnectionContext conn = this.connection;
		// Clears the row cursor first so that paging state from an earlier call does not carry
		// into this call.
		conn.clearRowCursor();

		CallType callType = CallType.CALL_TABLE_DATA;

		String baseName = this.tableName;

		// A deleted-item table name is mapped back to its base table before any lookup.
		if (CacheUtils.isDeletedName(baseName))
		{
			baseName = CacheUtils.toBaseName(baseName);
		}

		String tablePath = baseName;

		boolean forceFullRefresh = (this.mode == 1) && (this.query.getProcedure() == null);

		// One-element out array that getScriptPath fills in. When it comes back true, the base
		// table name is sent as the "Table" input.
		Boolean[] hasOptionParam = { Boolean.valueOf(false) };

		// A procedure is called as an operation unless some stored-procedure item has a TableName
		// equal, ignoring case, to the base name. For operations the script-path lookup below is
		// skipped, and the call goes to the bare name.
		if ((this.parseSql) && ((this.mode == 4) || (this.query.getProcedure() != null)))
		{
			List<RSBItem> procList = conn.getStoredProcedureItems(TableType.ST_STORED_PROCEDURE);
			boolean deleteMode = true;
			for (RSBItem item : procList)
			{
				String itemTableName = item.getAttr("TableName");
				if ((itemTableName != null) && (itemTableName.equalsIgnoreCase(baseName)))
				{
					deleteMode = false;
					break;
				}
			}
			if (deleteMode) {
				callType = CallType.CALL_OPERATION;
			}
		}

		if (callType != CallType.CALL_OPERATION)
		{
			tablePath = conn.getScriptPath(baseName, forceFullRefresh, hasOptionParam);
		}

		Hashtable inputs = null;
		// This local shadows the field and becomes the call mode for callService: 0 read, 1
		// insert, 2 update, 3 delete, 4 query target. Paging below runs only for 0.
		int mode = 0;
		if (this.parseSql) {
			if ((this.mode == 4) || (this.query.getProcedure() != null)) {
				if (this.query.getProcedure() != null)
				{
					// Rebuilds args from the procedure's own parameter list. A leading "@" is
					// stripped from each name. A parameter-reference value is replaced by the
					// matching caller argument, and an unmatched reference throws.
					List newArgs = new ArrayList();

					for (QueryExpr qe : this.query.getProcedure().parameters)
					{
						String argName = qe.name;

						Object argValue = qe.value.text;
						if (argName.startsWith("@"))
						{
							argName = argName.substring(1);
						}
						if (qe.value.isParameter())
						{
							OptionEntry v = ExpressionUtils.findByName(args, qe.value.text);
							if (v == null)
							{
								throw new Exception("Unable to bind the parameter: " + qe.value.text + ".");
							}
							argValue = v.value;
						}
						newArgs.add(new OptionEntry(argName, argValue));
					}
					args = newArgs;
				}

				List parameters = this.connection.getProcedureDefinition(this.tableName);

				// positional parameter names are replaced by the procedure's parameter names
				for (OptionEntry entry : args)
				{
					String name = entry.name;
					if ((name != null) && (name.length() > 0))
					{
						if (name.startsWith("@")) {
							name = name.substring(1);
						}

						int index = -1;
						char nameChar = '\000';
						if (name.length() > 0)
						{
							nameChar = name.charAt(0);
							if ((nameChar >= '1') && (nameChar <= '9'))
							{
								try
								{
									index = Integer.parseInt(name);
									if (index < parameters.size())
									{
										entry.name = ((RSBItem)parameters.get(index)).getAttr("info:name");
									}
								}
								catch (Exception nfe)
								{
								}
							}
						}
					}
				}
				// Entries with a null name or value are dropped. Duplicate names keep the last
				// value.
				inputs = paramsToHashtable(args);
			} else {
				inputs = new Hashtable();

				if (this.query.statement == null) {
					throw new RSBException("", "Invalid statement for the command type specified.");
				}

				// Filled in by getScriptPath above.
				if (hasOptionParam[0]) {
					inputs.put("Table", baseName);
				}

				// Checked in this order, so a statement with more than one part is classed by the
				// first match.
				if (this.query.getUpdate() != null)
					mode = 2;
				else if (this.query.getInsert() != null)
					mode = 1;
				else if (this.query.getDelete() != null)
					mode = 3;
				else if (this.query.getQueryTarget() != null) {
					mode = 4;
				}

				bindStatement(inputs, this.query.statement, args, mode);
			}
		}

		// Mode 4 calls sys_call.rsd when it exists in the connection folder or in the script
		// repository. Otherwise tablePath keeps the value chosen above.
		if (this.mode == 4)
		{
			String scriptName = "sys_call.rsd";
			if ((StringUtils.fileExists(StringUtils.resolvePath(conn.getFolder(), scriptName))) || 
				(conn.getScriptRepository().hasScript(scriptName)))
				tablePath = StringUtils.resolvePath(conn.getFolder(), scriptName);
		}

		Vector resultRows = conn.callService(tablePath, inputs, mode, callType);

		// The last row of a non-empty table read is handed to setNextPage with the same inputs and
		// path, so the next page can be requested.
		if ((resultRows.size() > 0) && (callType != CallType.CALL_OPERATION) && (mode == 0))
		{
			RSBItem lastItem = (RSBItem)resultRows.get(resultRows.size() - 1);
			conn.setNextPage(lastItem, inputs, tablePath, conn.queryState);
		}

		// Trimming happens after paging is recorded, so the next-page state still reflects the
		// full response.
		if ((fetchSingleRow) && (resultRows.size() > 1))
		{
			Vector singleItem = new Vector();
			singleItem.add(resultRows.get(0));
			resultRows = singleItem;
		}

		return ItemFactory.toList(resultRows);
	}

	/**
	 * Each value is stored in its string form. Entries lacking a name or value are skipped, and a
	 * later duplicate name overwrites an earlier one.
	 */
	private Hashtable paramsToHashtable(List<OptionEntry> args)
	{
		Hashtable inputs = new Hashtable();

		for (int i = 0; i < args.size(); i++)
		{
			OptionEntry entry = (OptionEntry)args.get(i);
			if ((entry.name != null) && (entry.value != null))
			{
				inputs.put(entry.name, StringUtils.objectToString(entry.value));
			}
		}

		return inputs;
	}

	private void bindStatement(Hashtable inputs, SelectBuilder statement, List<OptionEntry> args, int mode)
			throws Exception
	{
		// statements that carry a sub-select are not bound to inputs
		boolean searchMode = false;

		if (((statement instanceof InsertStatement)) && (((InsertStatement)statement).getSelectQuery() != null)) {
			searchMode = true;
		}

		if (((statement instanceof UpdateStatement)) && (((UpdateStatement)statement).getSelectJob() != null)) {
			searchMode = true;
		}

		boolean isSelectMode = ((statement instanceof DeleteStatement)) && 
				(((DeleteStatement)statement).getSelectQuery() != null);

		if ((!searchMode) && (!isSelectMode))
		{
			// Column and pseudo-column lists are cached under the lowercase names of the main
			// table and each joined table. addComparison and addCriteria look them up by these
			// keys.
			Hashtable colCache = new Hashtable();
			Hashtable pseudoColCache = new Hashtable();

			boolean useFlexibleSchema = Settings.instance.isEnabled("flexibleschema");
			try
			{
				colCache.put(statement.prefix.toLowerCase(), this.connection
						.getColumnItems(statement.prefix));
				pseudoColCache.put(statement.prefix.toLowerCase(), this.connection
						.getPseudoColumnItems(statement.prefix));
				if (statement.joins.size() > 0)
				{
					for (Join join : statement.joins)
					{
						colCache.put(join.tableName.toLowerCase(), this.connection
								.getColumnItems(join.tableName));
						pseudoColCache.put(join.tableName.toLowerCase(), this.connection
								.getPseudoColumnItems(join.tableName));
					}
				}
			}
			catch (Exception ex)
			{
				// With flexibleschema enabled, lookup failures are swallowed and the caches may be
				// left partly filled. The schema checks later on are skipped in that case.
				if (useFlexibleSchema == false) {
					throw ex;
				}
			}

			// SET or VALUES columns are bound only for write modes. Updates also check read-only
			// columns unless flexibleschema is on.
			if ((statement.columns != null) && (mode != 0))
			{
				for (QueryExpr columnExpr : statement.columns)
				{
					if ((mode == 2) && 
							(useFlexibleSchema == false)) {
						checkReadOnly(columnExpr, (List)colCache.get(statement.prefix.toLowerCase()));
					}

					// Bound with isSet true, so a column assigned more than once collects its
					// values into a list in putValue.
					if ((columnExpr.value.text != null) && (columnExpr.kind == ExpressionKind.Column))
					{
						addComparison(inputs, columnExpr.name, columnExpr.value, args, colCache, 
								pseudoColCache, true);
					}
				}
			}

			Settings config = Settings.instance;
			boolean allowUpdateWithoutKey = config.isEnabled("AllowUpdateWithoutKey");

			if (statement.where != null)
			{
				Hashtable keyColumnFound;
				// For updates and deletes, non-key WHERE columns are dropped unless
				// AllowNonKeyColumnInWhereClause is set and enabled. Unless AllowUpdateWithoutKey
				// is on, every ISKEY column must appear. Example: with keys Id and Region, "WHERE
				// Id = 5" finds 1 key against a keyCount of 2, so error 405 is thrown.
				if ((mode == 2) || (mode == 3))
				{
					String configKey = "AllowNonKeyColumnInWhereClause";
					boolean keyColumnsOnly = (config.getString(configKey).equals("")) || 
							(!config.isEnabled(configKey));

					keyColumnFound = new Hashtable();
					addCriteria(inputs, statement.where, args, colCache, pseudoColCache, keyColumnsOnly, 
							keyColumnFound);
					if (!useFlexibleSchema)
					{
						List<RSBItem> columnItems = (List<RSBItem>)colCache.get(statement.prefix.toLowerCase());
						int keyCount = 0;
						for (RSBItem item : columnItems)
						{
							if (StringUtils.parseBooleanOr(item.getAttr("ISKEY"), false))
								++keyCount;
						}
						if ((allowUpdateWithoutKey == false) && ((keyColumnFound.size() == 0) || 
								(keyColumnFound.size() != keyCount)))
							throw ErrorFactory.create(405);
					}
				}
				else
				{
					addCriteria(inputs, statement.where, args, colCache, pseudoColCache);
				}
			} else if ((allowUpdateWithoutKey == false) && ((mode == 2) || (mode == 3)))
				throw ErrorFactory.create(405);
		}
	}

	/**
	 * Stops at the first column whose name matches. It throws only when that column's ISREADONLY
	 * is true and the allowupdatereadonlycolumns property is false. An empty or absent ISREADONLY
	 * counts as false, and a name with no match passes.
	 */
	private void checkReadOnly(QueryExpr columnExpr, List<RSBItem> columns) throws Exception
	{
		boolean allowUpdateReadonlyCols = this.connection.getBoolProperty("allowupdatereadonlycolumns", 
				false);

		for (RSBItem col : columns)
		{
			String name = col.getAttr("COLUMN_NAME");

			String isReadonly = col.getAttr("ISREADONLY");
			boolean value = false;
			if ((isReadonly != null) && (isReadonly.length() > 0))
			{
				value = RSBUtils.getAsBool(isReadonly);
			}

			if (!ArrayUtils.equalsIgnoreCase(columnExpr.name, name)) {
				continue;
			}
			if (!value) {
				break;
			}
			if (allowUpdateReadonlyCols) {
				break;
			}
			throw new Exception("Column [" + columnExpr.name + 
					"] is readonly. You cannot update this column.");
		}
	}

	private void addCriteria(Hashtable inputs, Criteria criteria, List<OptionEntry> args, Hashtable<String, List<RSBItem>> colCache, Hashtable<String, List<RSBItem>> pseudoColCache)
			throws Exception
	{
		addCriteria(inputs, criteria, args, colCache, pseudoColCache, false, (Hashtable)null);
	}

	/**
	 * Walks the criteria tree depth-first: anything that is not a comparison is treated as a
	 * logical node and both sides are visited. Comparisons with a function or a non-identifier
	 * left side bind nothing. keyColumnInWhere receives the lowercase names of the key columns
	 * seen.
	 */
	private void addCriteria(Hashtable inputs, Criteria criteria, List<OptionEntry> args, Hashtable<String, List<RSBItem>> colCache, Hashtable<String, List<RSBItem>> pseudoColCache, boolean keyColumnsOnly, Hashtable<String, Integer> keyColumnInWhere)
			throws Exception
	{
		boolean useFlexibleSchema = Settings.instance.isEnabled("flexibleschema");

		if ((criteria instanceof ComparisonCriteria)) {
			ComparisonCriteria comp = (ComparisonCriteria)criteria;

			if ((comp.left.type == TokenType.Identifier) && (comp.function == null))
			{
				// A parameter on the left is replaced by a literal typed from its bound value:
				// null, number, Boolean, or otherwise a quoted string. The Identifier test below
				// is repeated because this replacement can change the left side's type.
				if (comp.left.isParameter())
				{
					OptionEntry p = findParam(args, comp.left.text);
					if (p.value == null) {
						comp.left = GroupByItem.NULL_VALUE;
					}
					else if (ExpressionUtils.isNumeric(p.value))
					{
						comp.left = new GroupByItem(p.value + "", TokenType.Number);
					}
					else if ((p.value instanceof Boolean))
					{
						comp.left = new GroupByItem(p.value + "", TokenType.Bool);
					}
					else {
						comp.left = new GroupByItem(p.value + "", true, TokenType.Str);
					}
				}

				if ((useFlexibleSchema == false) && (keyColumnInWhere != null))
				{
					String mainTableKey = this.query.statement.prefix.toLowerCase();
					List<RSBItem> columns = colCache.get(mainTableKey);

					boolean isKeyColumn = false;
					for (RSBItem col : columns)
					{
						String colName = CacheUtils.getColumnName(col);
						if (!comp.left.equals(colName)) {
							continue;
						}
						isKeyColumn = CacheUtils.isKey(col);
						if (isKeyColumn) {
							keyColumnInWhere.put(colName.toLowerCase(), Integer.valueOf(1));
						}
						break;
					}

					// In key-only mode a non-key comparison is skipped silently instead of raising
					// an error.
					if ((keyColumnsOnly) && (isKeyColumn == false))
						return;
				}
				if (comp.left.type == TokenType.Identifier)
				{
					// Bound with isSet false, so a later comparison on the same column replaces
					// the earlier value.
					addComparison(inputs, comp.left.text, comp.right, args, colCache, 
							pseudoColCache, false);
				}

				return;
			}
		}
		else
		{
			LogicalCriteria lc = (LogicalCriteria)criteria;
			addCriteria(inputs, lc.left, args, colCache, pseudoColCache, keyColumnsOnly, 
					keyColumnInWhere);
			addCriteria(inputs, lc.right, args, colCache, pseudoColCache, keyColumnsOnly, 
					keyColumnInWhere);
		}
	}

	/**
	 * Resolves a qualified name "alias.col" to its table by searching statement.aliases for the
	 * alias and uses that table's column lists to validate the column. With UseInternalName, the
	 * input key becomes the column's non-empty InternalColumnName. A parameter value is bound only
	 * if the column name is not already in inputs, while null literals are never bound.
	 */
	private void addComparison(Hashtable inputs, String columnName, GroupByItem value, List<OptionEntry> args, Hashtable<String, List<RSBItem>> colCache, Hashtable<String, List<RSBItem>> pseudoColCache, boolean isSet)
			throws Exception
	{
		List columns = null;
		List pseudoColumns = null;
		String mainTableKey = this.query.statement.prefix.toLowerCase();

		boolean useFlexibleSchema = Settings.instance.isEnabled("flexibleschema");

		String tableName = mainTableKey;

		if (!useFlexibleSchema)
		{
			columns = (List)colCache.get(mainTableKey);
			pseudoColumns = (List)pseudoColCache.get(mainTableKey);

			int idx = columnName.indexOf('.');
			if (idx > -1)
			{
				tableName = columnName.toLowerCase().substring(0, idx);

				// resolve a table alias to the table name
				Enumeration e = this.query.statement.aliases.keys();
				while (e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					if (this.query.statement.aliases.get(key).equalsIgnoreCase(tableName))
					{
						tableName = key.toLowerCase();
						break;
					}
				}

				columns = (List)colCache.get(tableName);
				pseudoColumns = (List)pseudoColCache.get(tableName);
			}

			CacheUtils.checkColumnsExist(columnName, columns, pseudoColumns);
		}

		String key = columnName;
		if (Settings.instance.isEnabled("UseInternalName"))
		{
			List<RSBItem> sysFunctions = connection.getColumnSchema(tableName, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA);
			String baseName = baseColumnName(columnName);
			for (RSBItem sysFunction : sysFunctions)
			{
				if (ArrayUtils.equalsIgnoreCase(baseName, CacheUtils.getColumnName(sysFunction)))
				{
					key = sysFunction.getAttr("InternalColumnName");
					if ((key == null) || (key.length() <= 0))
					{
						key = columnName;
					}
					break;
				}
			}
		}
		if (value.isParameter())
		{
			OptionEntry p = findParam(args, value.text);
			if ((p != null) && (p.value != null))
			{
				if (!inputs.containsKey(columnName))
				{
					putValue(inputs, key, StringUtils.objectToString(p.value), isSet);
				}
			}
		}
		else if (value.type != TokenType.Null)
		{
			if (!useFlexibleSchema)
			{
				value.text = convertValue(columns, columnName, value.text);
			}
			putValue(inputs, key, value.text, isSet);
		}
	}

	/**
	 * Normalizes literals only for columns typed "double" or "decimal". Decimal parsing keeps full
	 * precision and does not cap fraction digits. Empty values, missing column lists and parse
	 * failures return the text unchanged.
	 */
	private String convertValue(List<RSBItem> columns, String columnName, String value)
	{
		if ((value == null) || (value.length() <= 0) || (columns == null) || 
				(columns.size() <= 0))
		{
			return value;
		}
		String tn = getAttrOf(columns, columnName, "TYPE_NAME");
		String result = value;
		if ("double".equals(tn))
		{
			try
			{
				result = StringUtils.objectToString(Double.valueOf(Double.parseDouble(result)));
			} catch (Exception ex) {
			}
		}
		else {
			if ("decimal".equals(tn))
			{
				try
				{
					DecimalFormat df = new DecimalFormat();
					df.setMaximumFractionDigits(2147483647);
					df.setParseBigDecimal(true);
					result = StringUtils.objectToString(df.parse(result));
				} catch (Exception ex) {
				}
			}
			else
				result = value;
		}
		return result;
	}

	/**
	 * Strips a qualifier first, so "t.Price" matches the column "Price". Returns "" when no column
	 * matches or any exception occurs.
	 */
	private String getAttrOf(List<RSBItem> columns, String columnName, String attrName)
	{
		try
		{
			int idx = columnName.indexOf('.');
			if (idx > -1)
			{
				columnName = columnName.substring(idx + 1);
			}

			for (RSBItem col : columns)
			{
				if (columnName.equalsIgnoreCase(CacheUtils.getColumnName(col)))
				{
					return col.getAttr(attrName);
				}
			}
			return "";
		}
		catch (Exception ex) {
		}
		return "";
	}

	/**
	 * The key is cut at '#' first. With isSet, "SET A = 1" then "A = 2" stores "1" and then the
	 * list ["1","2"], and a third value is appended. Without isSet the new value overwrites.
	 */
	private void putValue(Hashtable inputs, String columnName, String value, boolean isSet)
	{
		String columnKey = baseColumnName(columnName);

		if ((!inputs.containsKey(columnKey)) || (!isSet))
		{
			inputs.put(columnKey, value);
		}
		else
		{
			// repeated SET values are collected into a list
			Object obj = inputs.get(columnKey);
			if ((obj instanceof List)) {
				((List)obj).add(value);
			}
			else
			{
				String existing = (String)inputs.get(columnKey);
				inputs.remove(columnKey);
				List values = new ArrayList();
				values.add(existing);
				values.add(value);
				inputs.put(columnKey, values);
			}
		}
	}

	/**
	 * For example, "Name#2" yields "Name". A name without '#' is returned as is.
	 */
	private String baseColumnName(String columnName)
	{
		if (columnName.contains("#"))
		{
			return columnName.substring(0, columnName.indexOf('#'));
		}
		return columnName;
	}

	private OptionEntry findParam(List<OptionEntry> args, String name)
	{
		OptionEntry r = ExpressionUtils.findByName(args, name);

		return r;
	}

	private ResultSetBase buildResult(boolean fetchSingleRow, int mode, List<OptionEntry> args, int[] rowsAffected)
			throws Exception
	{
		ResultSetBase qr = null;

		List resultSet = null;

		if (Settings.instance.isEnabled("ResultsIncludeSchema"))
		{
			resultSet = executeSelect(fetchSingleRow, args);

			if ((resultSet.size() > 0) && (((RSBItem)resultSet.get(0)).getAttr("@isnonquery") != null))
			{
				this.connection.setRowSource(this.tableName, resultSet);
				// Affected rows come from the first row's affectedrows attribute. The row source
				// is stored for a later SCOPE_IDENTITY query.
				rowsAffected[0] = RSBUtils.getAsInt(((RSBItem)resultSet.get(0))
						.getAttr("affectedrows"));

				qr = new RsbResultSet(new String[0], new ColumnDefinition[0], this.connection);
			}
			else {
				qr = new SchemaResultSet(resultSet, this.query, this.connection);
			}
		}
		else
		{
			if ((this.query.getSelect() == null) && (this.query.getQueryTarget() == null))
			{
				resultSet = executeSelect(fetchSingleRow, args);

				List columns = new ArrayList();

				// The column schema for the stored result comes either from the column items or
				// from the script info, depending on where the table's columns are defined.
				SourceKind source = CacheUtils.resolveSourceKind(connection.getFolder(), this.connection.getScriptRepository(), 
						this.tableName);
				if (source == SourceKind.FROM_COLUMNS)
					columns = this.connection.getColumnItems(this.tableName);
				else if (source == SourceKind.FROM_SCRIPTINFO) {
					columns = this.connection.getColumnsForTable(this.tableName);
				}
				this.connection.setResultSet(resultSet, columns);
				this.connection.setKeyResultSet(resultSet, columns);

				if (this.connection.queryCache != null)
				{
					// Evicts the table's cached query so later reads fetch fresh rows after the
					// write.
					this.connection.queryCache.removeQuietly(this.tableName);
				}

				this.connection.setRowSource(this.tableName, resultSet);
				// The write path always reports 1 affected row, whatever the service returned.
				rowsAffected[0] = 1;

				qr = new RsbResultSet(new String[0], new ColumnDefinition[0], this.connection);
			} else {
				List mainSchema = new ArrayList();
				List rowSource = new ArrayList();

				Hashtable schemas = new Hashtable();
				if ((null != this.tableName) && (this.tableName.length() > 0))
				{
					mainSchema = this.connection.getColumnsByKind(this.tableName, 0);

					schemas.put(this.tableName.toLowerCase(), mainSchema);

					if ((this.query.getSelect() != null) && (this.query.getSelect().joins.size() > 0))
					{
						for (Join join : this.query.getSelect().joins)
						{
							List joinCols = this.connection.getColumnsByKind(join
									.tableName, 0);
							schemas.put(join.tableName.toLowerCase(), joinCols);
						}
					}
				}

				// A lone SCOPE_IDENTITY aggregate with no table reads the row source stored by the
				// last write instead of calling the service. It returns an empty result if no row
				// source is stored.
				if ((this.tableName.equals("")) && (this.query.getSelect() != null) && 
						(this.query.getSelect().columns.size() == 1) && 
						((this.query.getSelect().columns.get(0) instanceof AggregateExpr)) && 
						(this.query.getSelect().columns.get(0).name.toUpperCase().equals("SCOPE_IDENTITY")))
				{
					rowSource = this.connection.getRowSource();
					if (rowSource == null) {
						return new EmptyResult();
					}
				}
				else
				{
					if (this.query.getQueryTarget() != null)
					{
						rowSource = executeSelect(fetchSingleRow, args);
						CacheQueryTarget target = this.query.getQueryTarget();
						if (rowSource.size() > 0)
						{
							RSBItem ret = (RSBItem)rowSource.get(0);
							// A non-empty DELETEBY attribute on the first row is split on commas,
							// and each name is added as a column of the query target.
							String delBy = ret.getAttr("DELETEBY");
							if ((null != delBy) && (delBy.length() > 0))
							{
								for (String cn : StringUtils
										.splitTrimmed(delBy, true, ","))
								{
									QueryExpr expr = new QueryExpr(cn);
									target.columns.add(expr);
								}
							}
						}
					} else if ((mode != 2) || (mainSchema.size() == 0)) {
						// With useCache, cached rows are used only if the first row has every
						// selected column. Otherwise caching is turned off for this select, its
						// WHERE is replaced and the service is called again. When mode is 2 and
						// the main schema is non-empty, no rows are fetched.
						if (this.query.getSelect().useCache)
						{
							rowSource = this.connection.getRowsFor(this.tableName);
							if ((rowSource != null) && (rowSource.size() > 0))
							{
								boolean hasNeededColumns = true;
								RSBItem ret = (RSBItem)rowSource.get(0);
								for (QueryExpr expr : this.query.getSelect().columns)
								{
									if (ret.getAttr(expr.name) == null)
									{
										hasNeededColumns = false;
										break;
									}
								}
								if (hasNeededColumns == false)
								{
									this.query.getSelect().useCache = false;
									StringUtil newQuery = resolveQuery(this.tableName, mainSchema, 
											ret);
									this.query.getSelect().where = newQuery
											.getSelect().where;

									rowSource = executeSelect(fetchSingleRow, args);
								}
							}
						}
						else
						{
							rowSource = executeSelect(fetchSingleRow, args);
						}
					}

				}

				qr = new ConfiguredResult(rowSource, schemas, this.query, this.connection);
				// Copies the connection's page state so the caller can request the following page.
				qr.nextPage = this.connection.pageState;
			}
		}
		return qr;
	}

	private StringUtil resolveQuery(String tableName, List<RSBItem> tableSchema, RSBItem returnItem)
	{
		return null;
	}

	/**
	 * Mode 1 non-procedure queries return the selected column names, or an empty list when there
	 * is no select. All other queries return "*".
	 */
	private List<String> getSelectColumns()
	{
		List result = new ArrayList();
		if ((this.mode == 1) && (this.query.getProcedure() == null))
		{
			SelectParser selectJob = this.query.getSelect();
			if (selectJob != null)
			{
				for (QueryExpr expr : selectJob.columns)
				{
					result.add(expr.name);
				}
			}
		}
		else {
			result.add("*");
		}
		return result;
	}

	/**
	 * Chooses the source of the name: the query's table name when parsing is off, the statement
	 * prefix for mode 1, procedures and target references, and the query's table name otherwise.
	 */
	private String resolveTableName()
	{
		if (!this.parseSql)
			return this.query.getTableName();
		if ((this.mode == 1) || (this.query.getProcedure() != null))
			return this.query.statement.prefix;
		if (this.query.getTargetRef() != null)
		{
			return this.query.statement.prefix;
		}
		return this.query.getTableName();
	}

	/**
	 * Error 240 means no connection is set, and error 201 means a connection is set but not
	 * connected.
	 */
	private void checkConnection() throws Exception {
		if (this.connection == null)
			throw ErrorFactory.create(240);
		if (!this.connection.isConnected())
			throw ErrorFactory.create(201);
	}
}
