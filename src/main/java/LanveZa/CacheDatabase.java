/*
 * Keeps a local relational copy of rows reached through one DbConnector, and writes table, column,
 * constraint and procedure metadata into asys_* tables. A caller opens a change set with
 * beginCache, which opens the connection, creates or extends the table to match the TableColumns
 * schema, loads its column names and turns off auto-commit unless inTransaction is set. Then
 * apply, insert, update and clearTable may write, and endCache commits or rolls back and releases
 * the connection. Most schema and registration helpers pair openConnection with releaseConnection
 * in a finally block, so connectionDepth counts nested users and the physical connection closes
 * only when the outermost one releases it. Results and update counts are fetched from the
 * connector after each execution rather than returned by it.
 */
package LanveZa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class CacheDatabase {
	/**
	 * Static, so it is shared by every instance; ALTER TABLE ... ADD and DROP TABLE run under it.
	 */
	private static final Object lock = new Object();
	private String tableName;
	/**
	 * Count of nested openConnection calls not yet released; reset to 0 whenever the physical
	 * connection is opened or force-closed.
	 */
	private int connectionDepth;
	/**
	 * While true, releaseConnection returns before decrementing or closing.
	 */
	private boolean keepOpen;

	private int timeoutMs;
	public boolean commitOnClose;
	public MessageListener listener;

	final static int MODE_READ = 1;
	final static int MODE_WRITE = 2;
	final static int MODE_SYNC = 3;

	final static int TYPE_ONE = 1;
	final static int TYPE_TWO = 2;
	final static int TYPE_THREE = 3;
	final static int TYPE_FOUR = 4;

	/**
	 * Column names keyed by upper-cased table name. An entry is added the first time a table is
	 * looked up and is never removed or refreshed here.
	 */
	private Hashtable<String, List<String>> tableColumnsCache;

	/**
	 * True between beginCache and endCache; beginCache refuses to start while it is set.
	 */
	private boolean cachingActive;
	/**
	 * Driver name plus connection string, built when the connection is opened and used only in log
	 * messages.
	 */
	private String connectionLabel;
	private DbConnector connection;
	/**
	 * When true, endCache commits even for an unsuccessful run.
	 */
	private boolean persistChanges;
	/**
	 * Set by beginCache and cleared by endCache, so log() writes only during a change set.
	 */
	private ReplicationListener logger;
	private StatementBuilder statements;
	private CacheOptions options;
	TableColumns tableSchema;
	/**
	 * When true, beginCache leaves auto-commit alone and endCache neither commits nor rolls back.
	 */
	boolean inTransaction;

	/**
	 * Uses the DatabaseType.Generic dialect.
	 */
	public CacheDatabase(String driverClass, String connectionString)
			throws Exception {
		this(driverClass, connectionString, DatabaseType.Generic);
	}

	public CacheDatabase(String driverClass, String connectionString,
			DatabaseType dialect) throws Exception {
		this.tableName = null;
		this.timeoutMs = 5000;
		this.commitOnClose = true;
		this.inTransaction = false;
		this.tableColumnsCache = new Hashtable<String, List<String>>();
		this.options = new CacheOptions();

		// Null and empty values both fail here, before any connector is created.
		if ((driverClass == null) || (driverClass.length() <= 0)) {
			throw new Exception(
					"CacheDriver was not specified, please configure a CacheDriver.");
		}

		if ((connectionString == null) || (connectionString.length() <= 0)) {
			throw new Exception(
					"CacheConnection was not specified, pleaase configure a CacheConnection.");
		}

		this.connection = new DbConnector(driverClass, connectionString, dialect);
		this.statements = new StatementBuilder(this);
	}

	/**
	 * The openConnection here is balanced only by the releaseConnection in endCache, so
	 * connectionDepth stays at least 1 for the whole change set. Nested helpers called by
	 * syncTable therefore never close the connection.
	 */
	public void beginCache(String tableName, TableColumns schema,
			boolean update, boolean persistChanges, ReplicationListener logger)
			throws Exception {
		// Change sets cannot nest; endCache must run before another table is cached.
		if (this.cachingActive)
			throw new Exception(
					"Caching in progress, cannot cache until it has been completed.");
		this.tableName = tableName;
		this.logger = logger;

		openConnection();
		syncTable(tableName, schema, update);

		// Runs after syncTable so that a table created just now exists when its columns are read.
		// A name already cached is not read again.
		loadColumnNames(tableName);

		// With auto-commit off, every write up to endCache is committed or rolled back as one
		// unit.
		if (!this.inTransaction)
			connection.setAutoCommit(false);

		this.cachingActive = true;
		// Replaces the builder from the constructor or an earlier change set; endCache closes it.
		statements = new StatementBuilder(this);
		this.tableSchema = schema;
		this.persistChanges = persistChanges;
	}

	/**
	 * The key is upper-cased, so "Orders" and "ORDERS" share one entry and the database is asked
	 * for columns only once per name.
	 */
	private void loadColumnNames(String tableName) throws SQLException {
		if (tableColumnsCache.containsKey(tableName.toUpperCase())) {
			return;
		}
		String[] colNames = connection.getColumnNames(tableName);
		List<String> names = new ArrayList<String>();
		for (String name : colNames)
			names.add(name);
		tableColumnsCache.put(tableName.toUpperCase(), names);
	}

	/**
	 * Returns the cached list instance itself, so changes made by the caller alter the cache.
	 */
	public List<String> getColumnNames(String tableName) throws SQLException {
		loadColumnNames(tableName);
		String upperTableName = tableName.toUpperCase();
		if (tableColumnsCache.containsKey(upperTableName)) {
			return tableColumnsCache.get(upperTableName);
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Each case setting is passed to the driver only when isSet reports the option checked just
	 * before it, so an unset option leaves the driver's current value. The filter is applied every
	 * time.
	 */
	void applyOptions(CacheOptions options) {
		this.options = options;

		if (this.options.isSet(1)) {
			connection.getDriver().getSettings().setUpperCase(this.options.isStoresUppercase());
		}
		if (this.options.isSet(2)) {
			connection.getDriver().getSettings().setLowerCase(this.options.isStoresLowercase());
		}
		connection.getDriver().setEnabled(this.options.getFilter());
	}

	CacheOptions getOptions() {
		return this.options;
	}

	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Clearing tableName first means checkNotInChangeSet rejects further writes even if commit or
	 * rollback throws.
	 */
	public void endCache(boolean isSuccessful) throws SQLException {
		try {
			this.tableName = null;

			if ((this.cachingActive) && (!this.inTransaction)) {
				// Rolls back only on failure without persistChanges. For example,
				// isSuccessful=false with persistChanges=true still commits.
				if ((!isSuccessful) && (!this.persistChanges)) {
					this.connection.rollback();
				} else {
					this.connection.commit();
				}
			}
		} finally {
			// The finally block resets every change-set field and releases the connection whether
			// or not commit succeeded. Errors from closing statements are swallowed so the release
			// still happens.
			if (this.statements != null)
				try {
					this.statements.close();
				} catch (Exception ex) {
				}
			this.cachingActive = false;
			this.tableSchema = null;
			this.logger = null;
			releaseConnection();
		}
	}

	/**
	 * Opens the connection if it is closed and counts nested uses.
	 * releaseConnection closes it again once the count drops to zero, unless
	 * the connection is being held open.
	 * 
	 * @throws SQLException
	 */
	public void openConnection() throws SQLException {
		if (this.connection.isClosed()) {
			this.connection.open();
			this.connectionLabel = connection.getDriver().getName()
					+ "[" + this.connection.getConnectionString() + "]";
			report(StringUtils.formatMessage(
					"Opening connection: {0}.", new String[] { this.connectionLabel}), 2);
			// A fresh physical connection starts the count over. Example: open, open gives depth
			// 2; one release leaves 1 and the connection open; the second release reaches 0 and
			// closes it.
			this.connectionDepth = 0;
		}
		this.connectionDepth += 1;
	}

	public void releaseConnection() throws SQLException {
		// Does nothing on an already closed connection, so extra releases cannot drive the count
		// further.
		if (!this.connection.isClosed()) {
			if (this.keepOpen) {
				return;
			}

			report(StringUtils.formatMessage(
					"Releasing connection: {0}.", new String[] { this.connectionLabel}), 2);

			this.connectionDepth -= 1;
			if (this.connectionDepth <= 0)
				this.connection.close();
		}
	}

	/**
	 * Closes the connection regardless of depth and zeroes the count. Later releaseConnection
	 * calls by nested users then see a closed connection and do nothing.
	 */
	public void closeConnection() throws SQLException {
		if ((this.connection != null) && (!this.connection.isClosed())) {
			report(StringUtils.formatMessage(
					"Closing connection: {0}.", new String[] { this.connectionLabel}), 2);

			this.connectionDepth = 0;
			this.connection.close();
			if (this.keepOpen && this.commitOnClose) {
			}
		}
	}

	DbConnector getNativeConnection() {
		return this.connection;
	}

	/**
	 * A null parameter list becomes an empty one, so the SQL runs without parameters.
	 */
	public ResultSet query(String sql, int timeout, List<OptionEntry> executionParams)
			throws Exception {
		List<QueryParameter> jdbcParams = toParams(executionParams);
		return queryWithParams(sql, timeout, jdbcParams);
	}

	private ResultSet queryWithParams(String sql, int timeout,
			List<QueryParameter> params) throws Exception {
		runQuery(sql, timeout, params);
		return this.connection.getResultSet();
	}

	/**
	 * Executes a SQL query on the open connection.
	 */
	public ResultSet executeReader(String sql, int timeout, List<OptionEntry> executionParams)
			throws Exception {
		List<QueryParameter> jdbcParams = toParams(executionParams);
		// Logging happens before the closed check, so a rejected attempt is still reported.
		report(buildLogMessage(sql, jdbcParams), 2);

		// Unlike the schema helpers, this method does not open the connection itself.
		if (this.connection.isClosed()) {
			throw new Exception("You must first connect.");
		}

		this.connection.prepare(sql);
		this.connection.setRowLimit(timeout);

		for (QueryParameter up : jdbcParams) {
			this.connection.addParameter(up);
		}

		this.connection.executeQuery();

		return this.connection.getResultSet();
	}

	/**
	 * Returns the connector's update count for the statement just run.
	 */
	public int executeUpdate(String sql, List<OptionEntry> executionParams)
			throws Exception {
		List<QueryParameter> jdbcParams = toParams(executionParams);
		return runUpdate(sql, jdbcParams);
	}

	/**
	 * Each entry's dataType goes through jdbcType, and its name is kept so buildLogMessage can
	 * show it.
	 */
	private List<QueryParameter> toParams(List<OptionEntry> executionParams) throws Exception {
		List<QueryParameter> jdbcParams = new ArrayList<QueryParameter>();
		if (executionParams == null)
			return jdbcParams;
		for (OptionEntry param : executionParams) {
			int jdbcType = jdbcType(param.dataType);
			QueryParameter up = new QueryParameter(jdbcType, param.value);
			up.setName(param.name);
			jdbcParams.add(up);
		}
		return jdbcParams;
	}

	/**
	 * Matching ignores case and accepts an optional "xs:" prefix; the returned codes are
	 * java.sql.Types values. Example: "XS:DateTime" lowercases to "xs:datetime" and returns 93
	 * (TIMESTAMP), as do "date" and "xs:date". Any unlisted name, such as "string", falls back to
	 * 12 (VARCHAR). A null type throws NullPointerException at toLowerCase.
	 */
	protected int jdbcType(String type) throws SQLException {
		String simplifiedType = type.toLowerCase();

		if ((simplifiedType.equals("int") || simplifiedType.equals("xs:int")
				|| simplifiedType.equals("integer")
				|| simplifiedType.equals("xs:integer") || simplifiedType
					.equals("int32"))) {
			return 4;
		}

		if ((simplifiedType.equals("decimal") || simplifiedType
				.equals("xs:decimal"))) {
			return 3;
		}

		if ((simplifiedType.equals("time") || simplifiedType.equals("xs:time"))) {
			return 92;
		}

		if ((simplifiedType.equals("long") || simplifiedType.equals("xs:long"))) {
			return -5;
		}

		if ((simplifiedType.equals("boolean") || simplifiedType
				.equals("xs:boolean"))) {
			return -6;
		}

		if ((simplifiedType.equals("datetime")
				|| simplifiedType.equals("xs:datetime")
				|| simplifiedType.equals("date") || simplifiedType
					.equals("xs:date"))) {
			return 93;
		}

		if ((simplifiedType.equals("double") || simplifiedType
				.equals("xs:double"))) {
			return 8;
		}

		if ((simplifiedType.equals("object"))) {
			return 2000;
		}

		return 12;
	}

	/**
	 * Accepts a null parameter list, unlike runQuery and runStatement, which iterate it directly.
	 */
	private int runUpdate(String sql, List<QueryParameter> params) throws Exception {
		report(buildLogMessage(sql, params), 2);

		if (this.connection.isClosed()) {
			throw new Exception("You must first connect.");
		}
		this.connection.prepare(sql, false);
		if (params != null) {
			for (QueryParameter up : params) {
				this.connection.addParameter(up);
			}
		}
		this.connection.execute();

		return this.connection.getUpdateCount();
	}

	/**
	 * Binds parameters onto a statement already prepared by StatementBuilder instead of preparing
	 * SQL text. The query string is used only for the log line.
	 */
	private int executeStatementUpdate(PreparedStatement statement, String query, List<QueryParameter> params)
			throws Exception {
		report(buildLogMessage(query, params), 2);

		if (this.connection.isClosed()) {
			throw new Exception("You must first connect.");
		}
		this.connection.setStatement(statement);
		if (params != null) {
			for (QueryParameter up : params) {
				this.connection.addParameter(up);
			}
		}
		this.connection.execute();

		return this.connection.getUpdateCount();
	}

	/**
	 * reportLevel lets the existence check log at level 5 while other statements use 2. The result
	 * set is left on the connector for connection.next().
	 */
	private void runStatement(PreparedStatement statement, String sql, int timeout,
			List<QueryParameter> params, int reportLevel) throws Exception {
		report(buildLogMessage(sql, params), reportLevel);

		if (this.connection.isClosed()) {
			throw new Exception("You must first connect.");
		}

		this.connection.setStatement(statement);
		this.connection.setRowLimit(timeout);

		for (QueryParameter up : params) {
			this.connection.addParameter(up);
		}

		this.connection.executeQuery();
	}

	private void runStatementDefault(PreparedStatement statement, String sql, int timeout,
			List<QueryParameter> params) throws Exception {
		runStatement(statement, sql, timeout, params, 2);
	}

	/**
	 * Update count of whichever statement the connector executed last.
	 */
	public int getRowsAffected() {
		return this.connection.getUpdateCount();
	}

	/**
	 * params must not be null; query() always passes the non-null list built by toParams.
	 */
	private void runQuery(String sql, int timeout, List<QueryParameter> params)
			throws Exception {
		report(buildLogMessage(sql, params), 2);

		if (this.connection.isClosed()) {
			throw new Exception("You must first connect.");
		}

		this.connection.prepare(sql, false);
		this.connection.setRowLimit(timeout);

		for (QueryParameter up : params) {
			this.connection.addParameter(up);
		}

		this.connection.executeQuery();
	}

	/**
	 * Example: SQL "SELECT ?" with an unnamed value 7 and a parameter named id holding null gives
	 * "Executing the following query: [SELECT ?] Args: [p1='7',id='NULL']". Unnamed parameters
	 * take their 1-based position.
	 */
	private String buildLogMessage(String sql, List<QueryParameter> params) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Executing the following query: [").append(sql)
				.append("] ");
		if ((params != null) && (params.size() > 0)) {
			buffer.append("Args: [");
			boolean isFirst = true;
			for (int i = 1; i <= params.size(); i++) {
				if (!isFirst)
					buffer.append(",");

				QueryParameter up = params.get(i - 1);
				String name = up.getName() == null ? "p" + i : up.getName();
				String val = up.getValue() == null ? "NULL" : up.getValue()
						.toString();

				buffer.append(name).append("=").append("'").append(val)
						.append("'");
				isFirst = false;
			}
			buffer.append("]");
		}
		return buffer.toString();
	}

	/**
	 * Nothing is created or altered when the schema carries a table override. Otherwise a missing
	 * table is created and an existing one is compared and extended.
	 */
	private void syncTable(String tableName, TableColumns schema, boolean update)
			throws Exception {
		if (schema.getSchema().getTableOverride() == null)
			if (!tableExists(tableName))
				createTable(tableName, schema);
			else
				alterTable(tableName, schema, update);
	}

	/**
	 * Probes the table with a WHERE 0=1 query that returns no rows. Any exception, including a
	 * failed connection as well as a missing table, is reported as false.
	 */
	public boolean tableExists(String tableName) {
		ResultSet rs = null;
		try {
			openConnection();
			String sqlTexy = getNativeConnection().getDriver().renderDataSet(
					StringUtil.parseNormalized(new StringBuilder().append(
							"SELECT * FROM [").append(tableName).append("] WHERE 0=1")
							.toString(), true));

			rs = query(sqlTexy, 0, null);
			return true;
		} catch (Exception e) {
		} finally {
			try {
				releaseConnection();
			} catch (Exception e) {
			}
			// The result set is closed after the connection release, and its close errors are
			// ignored.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception ex) {
				}
		}
		return false;
	}

	/**
	 * Columns are emitted in schema order. Example: key column Id and column Name give "CREATE
	 * TABLE t (Id <type>, Name <type>, PRIMARY KEY (Id))" with every name escaped by the
	 * connector.
	 */
	private void createTable(String tableName, TableColumns schema)
			throws Exception {
		openConnection();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder keyBuilder = new StringBuilder();
		sqlBuilder.append("CREATE TABLE ")
				.append(this.connection.escapeString(tableName)).append(" (");

		boolean isFirstColumn = true;
		try {
			for (ColumnWrapper column : schema.columns) {
				if (!isFirstColumn) {
					sqlBuilder.append(", ");
				}

				String colName = column.getColumnName();
				String colType = this.connection.getColumnDefinition(column);

				sqlBuilder.append(this.connection.escapeString(colName)).append(" ")
						.append(colType);

				if (column.isPrimaryKey()) {
					if (keyBuilder.length() > 0) {
						keyBuilder.append(", ");
					}
					keyBuilder.append(this.connection.escapeString(colName));
				}
				isFirstColumn = false;
			}
			// The PRIMARY KEY clause appears only when at least one column is a key and the
			// options enable primary keys; otherwise the column list is just closed.
			if ((keyBuilder.length() > 0) && (this.options.isPrimaryKeyEnabled()))
				sqlBuilder.append(", PRIMARY KEY (").append(keyBuilder)
						.append("))");
			else
				sqlBuilder.append(")");

			String sql = sqlBuilder.toString();
			log(3, sql);
			runUpdate(sql, new ArrayList<QueryParameter>());
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Adds schema columns that the table lacks and never drops columns that the schema lacks. Any
	 * failure, including the schema-modified error, is rethrown wrapped in an "Unable to alter the
	 * table schema" message.
	 */
	private void alterTable(String tableName, TableColumns schema, boolean update)
			throws Exception {
		List<ColumnWrapper> missingColumns = new ArrayList<ColumnWrapper>();
		List<String> obsoleteColumns = new ArrayList<String>();
		compareColumns(tableName, schema, missingColumns, obsoleteColumns);

		// Only logs. A missing column whose source name equals an obsolete table column, ignoring
		// case, suggests a rename; break limits this to one warning per missing column.
		for (ColumnWrapper missingColumn : missingColumns) {
			for (String obsoleteColumn : obsoleteColumns) {
				if (missingColumn.getSourceName().toLowerCase()
						.equals(obsoleteColumn.toLowerCase())) {
					log(4, "Possible renaming of columns was detected. Columns have been added and removed from the table. Column: ["
							+ missingColumn.getSourceName() + "].");
					break;
				}
			}
		}

		try {
			if (missingColumns.size() > 0) {
				// Columns are added only when update is true and the connector is transactional;
				// otherwise caching stops with an exception.
				if ((update) && (this.connection.isTransactional())) {
					for (ColumnWrapper column : missingColumns) {
						String columnType = this.connection.getColumnDefinition(column);
						addColumn(tableName, column.getColumnName(), columnType);
					}
				} else {
					throw new Exception(
							"Unable to cache data. The table schema has been modified.");
				}
			}

			// Obsolete columns only produce a warning each, and only when the connector supports
			// case-insensitive names.
			if ((obsoleteColumns.size() > 0) && (this.connection.supportsCaseInsensitiveNames()))
				for (String column : obsoleteColumns)
					warnMissingColumn(tableName, column);
		} catch (Exception e) {
			throw new Exception(
					"Unable to alter the table schema. Error: "
							+ StringUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Compares the table's columns with the schema, see compareColumns.
	 * 
	 * @throws Exception
	 */
	int compareSchema(String table, TableColumns schema) throws Exception {
		int columnCountDelta = compareColumns(table, schema,
				new ArrayList<ColumnWrapper>(), new ArrayList<String>());
		return columnCountDelta;
	}

	/**
	 * @return 0 if match, 1 if columns are missing from the table, -1 if the
	 *         table has extra columns. Column types are not compared.
	 * @throws Exception
	 */
	int compareColumns(String table, TableColumns schema,
			List<ColumnWrapper> missingColumns, List<String> obsoleteColumns)
			throws Exception {
		// Reads the table's columns from the metadata of a zero-row query, then compares both
		// ways, ignoring case. Results are appended to the caller's lists, which are not cleared.
		// A missing column takes precedence: if the table both lacks one schema column and has one
		// extra, the result is 1.
		openConnection();

		try {
			ResultSet rs = this.query(
					new StringBuilder().append(
							"SELECT * FROM ").append(
							this.connection.escapeString(table))
							.append(" WHERE 0=1").toString(), 2, null);

			List<String> columnsInTable = new ArrayList<String>();

			int numCols = rs.getMetaData().getColumnCount();

			for (int i = 1; i <= numCols; i++) {
				columnsInTable.add(rs.getMetaData().getColumnName(i));
			}
			// Closed before comparing; if the query throws, the finally block still releases the
			// connection.
			rs.close();

			for (ColumnWrapper colX : schema.columns) {
				String tableColumn = colX.getColumnName();
				boolean columnMatched = false;
				for (int i = 0; i < columnsInTable.size(); i++) {
					if (ArrayUtils.equalsIgnoreCase(
							columnsInTable.get(i), tableColumn)) {
						columnMatched = true;
						break;
					}
				}
				if (!columnMatched) {
					missingColumns.add(colX);
				}
			}

			for (String columnInTable : columnsInTable) {
				boolean columnMatched = false;
				for (ColumnWrapper colX : schema.columns) {
					if (ArrayUtils.equalsIgnoreCase(columnInTable, colX.getColumnName())) {
						columnMatched = true;
						break;
					}
				}
				if (!columnMatched) {
					obsoleteColumns.add(columnInTable);
				}
			}
		} finally {
			releaseConnection();
		}
		return missingColumns.size() > 0 ? 1 : obsoleteColumns.size() > 0 ? -1
				: 0;
	}

	private void warnMissingColumn(String tableName, String columnName)
			throws Exception {
		this.addColumnInternal(tableName, columnName, null, true);
	}

	private void addColumn(String tableName, String columnName,
			String columnType) throws Exception {
		this.addColumnInternal(tableName, columnName, columnType, false);
	}

	/**
	 * With isReadOnly set, only a warning is logged and no SQL runs. Otherwise ALTER TABLE ... ADD
	 * is issued under the shared lock with its own open/release pair.
	 */
	private void addColumnInternal(String tableName, String columnName,
			String columnType, boolean isReadOnly) throws Exception {
		if (isReadOnly) {
			log(4, "Column '" + columnName + "' is missing. This column "
					+ "will not be dropped from the database.");
		} else {
			String cmd = "ALTER TABLE " + connection.escapeString(tableName) + " ADD "
					+ connection.escapeString(columnName) + " " + columnType;
			log(3, cmd);

			synchronized (CacheDatabase.lock) {
				openConnection();
				try {
					runUpdate(cmd, (List<QueryParameter>) null);
				} finally {
					releaseConnection();
				}
			}
		}
	}

	private void log(int level, String msg) throws RSBException {
		if (this.logger != null)
			this.logger.logInfo(level, msg);
	}

	/**
	 * Deletes every row of the current change set's table. It runs inside the change set, so it is
	 * committed or rolled back with the other writes in endCache.
	 */
	public void clearTable() throws Exception {
		checkNotInChangeSet();
		runUpdate(
				StringUtils.formatMessage("DELETE FROM {0}",
						new String[] { connection.escapeString(tableName) }), new ArrayList<QueryParameter>());
	}

	/**
	 * The existence check makes dropping an absent table a no-op. Both steps run under the shared
	 * lock.
	 */
	public void dropTable(String table) throws Exception {
		synchronized (CacheDatabase.lock) {
			openConnection();
			try {
				if (tableExists(table)) {
					runUpdate(
							"DROP TABLE "
									+ connection.escapeString(table),
							(List<QueryParameter>) null);
				}
			} finally {
				releaseConnection();
			}
		}
	}

	/**
	 * Passes only while tableName is non-empty, which is between beginCache and endCache.
	 */
	private void checkNotInChangeSet() throws Exception {
		if (StringUtils.isEmpty(this.tableName))
			throw new Exception("Can only modify cache while in a change set is active");
	}

	/**
	 * StatementBuilder binds the row into a prepared insert; getParameters returns the same values
	 * for binding and logging.
	 */
	public void insert(ResultSet row) throws Exception {
		if (logger != null)
			logger.logRow(tableName, row);
		checkNotInChangeSet();
		PreparedStatement statement = statements.prepareInsert(row);
		List<QueryParameter> params = statements.getParameters();
		executeStatementUpdate(statement, statements.getInsertSql(), params);
	}

	public void update(ResultSet row) throws Exception {
		if (logger != null)
			logger.logRowAlt(tableName, row);
		checkNotInChangeSet();
		PreparedStatement statement = statements.prepareUpdate(row);
		List<QueryParameter> params = statements.getParameters();
		executeStatementUpdate(statement, statements.getUpdateSql(), params);
	}

	// Looks the row up; returns true when it is already in the table.
	private boolean tryDelete(ResultSet row) throws Exception {
		PreparedStatement statement = statements.prepareExistsCheck(row);
		// Without an existence-check statement, the row is treated as absent, so apply inserts it.
		if (statement == null)
			return false;
		List<QueryParameter> params = statements.getParameters();
		runStatement(statement, statements.getExistsCheckSql(), 0, params, 5);
		return connection.next();
	}

	/**
	 * When StatementBuilder reports a query-type statement, success means it returned a row: 1 if
	 * so, else 0, and the result set is closed. Otherwise the update count is returned.
	 */
	private int updateRecord(ResultSet row) throws Exception {
		if (logger != null)
			logger.logRow(tableName, row);
		checkNotInChangeSet();
		PreparedStatement statement = statements.prepareRecordUpdate(row);
		List<QueryParameter> params = statements.getParameters();
		if (statements.isQuery()) {
			runStatementDefault(statement, statements.getRecordUpdateSql(), 0, params);
			boolean hasRows = connection.next();
			connection.closeResultSet();
			return hasRows ? 1 : 0;
		} else {
			return executeStatementUpdate(statement, statements.getRecordUpdateSql(), params);
		}
	}

	public String buildSql(StringUtil cmd) throws Exception {
		return connection.toSql(cmd);
	}

	/**
	 * Runs the statement the connector builds by getRenameTableSql from driverDir and sql.
	 */
	public void executeDdl(String driverDir, String sql)
			throws Exception {
		openConnection();
		try {
			runUpdate(connection.getRenameTableSql(driverDir, sql),
					(List<QueryParameter>) null);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Upsert: a row found by tryDelete is updated through updateRecord; any other row is inserted.
	 */
	public void apply(ResultSet row) throws Exception {
		checkNotInChangeSet();
		if (tryDelete(row)) {
			updateRecord(row);
		} else {
			insert(row);
		}
	}

	/**
	 * Set by markLoaded and never reset in this class.
	 */
	private boolean loaded;

	public boolean isLoaded() {
		return loaded;
	}

	public void markLoaded() {
		loaded = true;
	}

	/**
	 * True when at least two table names start with "asys_table", ignoring case; asys_tables and
	 * asys_tablecolumns both match. Any error yields false.
	 */
	public boolean hasSystemTables() throws SQLException {

		try {
			openConnection();
			String[] names = connection.getTableNames();

			int count = 0;
			for (int i = 0; i < names.length; i++) {
				if (names[i].toLowerCase().startsWith("asys_table")) {
					count++;
				}
			}
			if (count >= 2) {
				return true;
			}
		} catch (Exception e) {
			return false;
		} finally {
			releaseConnection();
		}

		return false;
	}

	/**
	 * Each step drops and recreates its table, so existing metadata is lost. The outer open keeps
	 * one connection across all six creates.
	 */
	public void createSystemTables() throws Exception {
		openConnection();
		try {
			createTablesTable();
			createTableColumnsTable();
			createProceduresTable();
			createProcedureParamsTable();
			createConstraintsTable();
			createConstraintColumnsTable();
		} finally {
			releaseConnection();
		}
	}

	/**
	 * defs holds alternating name and type entries. Example: {"Id", T, "Name", T} with key "Id"
	 * gives "CREATE TABLE x (Id T, Name T, PRIMARY KEY (Id))". An odd-length array throws
	 * ArrayIndexOutOfBoundsException at defs[i + 1].
	 */
	private void createTableWithKey(String tableName, String[] defs, String primaryKey)
			throws Exception {
		openConnection();
		try {
			List<QueryParameter> params = new ArrayList<QueryParameter>();
			if (tableExists(tableName)) {
				runUpdate(
						"DROP TABLE "
								+ connection.escapeString(tableName),
						params);
			}

			StringBuilder query = new StringBuilder("CREATE TABLE ");
			query.append(connection.escapeString(tableName)).append(" (");
			for (int i = 0; i < defs.length; i += 2) {
				if (i > 0) {
					query.append(", ");
				}
				query.append(connection.escapeString(defs[i])).append(" ")
						.append(defs[(i + 1)]);
			}
			query.append(", PRIMARY KEY (")
					.append(connection.escapeString(primaryKey)).append("))");

			report("Running command: " + query.toString(), 2);
			runUpdate(query.toString(), params);
			report("Command completed successfully: " + query.toString(), 2);
		} finally {
			releaseConnection();
		}
	}

	private void createConstraintColumnsTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String[] def = { "Id", varcharType, "ConstraintId", varcharType,
				"ColumnId", varcharType };

		createTableWithKey("asys_constraintcolumns", def, "ConstraintId");
	}

	private void createConstraintsTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String shortVarcharType = connection.getSqlTypeName("string", 40);
		String[] def = { "Id", varcharType, "TableName", varcharType,
				"ConstraintName", varcharType, "ConstraintType",
				shortVarcharType };

		createTableWithKey("asys_constraints", def, "Id");
	}

	private void createProcedureParamsTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String shortVarcharType = connection.getSqlTypeName("string", 10);
		String intType = connection.getSqlTypeName("int", 0);
		String[] def = { "Id", varcharType, "ProcedureName", varcharType,
				"ParameterName", varcharType, "Ordinal", intType, "Direction",
				shortVarcharType, "DataType", varcharType, "Scale", intType };

		createTableWithKey("asys_procedureparameters", def, "Id");
	}

	private void createProceduresTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String[] def = { "Id", varcharType, "ProcedureName", varcharType,
				"ProcedureType", varcharType };

		createTableWithKey("asys_procedures", def, "Id");
	}

	private void createTableColumnsTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String intType = connection.getSqlTypeName("int", 0);

		String[] def = { "Id", varcharType, "TableName", varcharType,
				"ColumnName", varcharType, "Ordinal", intType, "IsNullable",
				intType, "DataType", varcharType, "IsDbGenerated", intType,
				"IsOwnedByDB", intType, "Scale", intType };

		createTableWithKey("asys_tablecolumns", def, "Id");
	}

	private void createTablesTable() throws Exception {
		String varcharType = connection.getSqlTypeName("string", 200);
		String[] def = { "Id", varcharType, "TableName", varcharType,
				"TableType", varcharType, "CatalogName", varcharType,
				"SchemaName", varcharType };

		createTableWithKey("asys_tables", def, "Id");
	}

	/**
	 * Writes one asys_tables row, one asys_tablecolumns row per item, then constraint rows for the
	 * key items.
	 */
	public void registerTable(String tableName, boolean isView,
			List<RSBItem> columns) throws Exception {
		try {
			openConnection();
			registerTableRow(tableName, isView ? "VIEW" : "TABLE");
			for (RSBItem column : columns) {
				registerColumn(tableName, column);
			}
			registerConstraints(tableName, columns);
		} finally {
			releaseConnection();
		}
	}

	private String prefixed(String name) {
		String prefix = connection.getParamPrefix();
		return prefix + name;
	}

	/**
	 * Each key column gets one asys_constraints row and one asys_constraintcolumns row, both
	 * identified by "pk_<table>_<column>"; table Account with column Id gives "pk_Account_Id". The
	 * params list is cleared and reused between the two inserts.
	 */
	private void registerConstraints(String name, List<RSBItem> items)
			throws Exception {
		openConnection();
		try {
			List<RSBItem> keys = new ArrayList<RSBItem>();
			for (RSBItem item : items) {
				if (CacheUtils.isKey(item)) {
					keys.add(item);
				}
			}

			if (keys.size() > 0) {
				for (RSBItem item : keys) {
					String col = CacheUtils.getColumnName(item);
					String sql = "INSERT INTO asys_constraints VALUES (?, ?, ?, 'PRIMARY KEY')";
					List<QueryParameter> params = new ArrayList<QueryParameter>();
					String keyId = "pk_" + name + "_" + col;
					params.add(new QueryParameter(12, keyId));
					params.add(new QueryParameter(12, name));
					params.add(new QueryParameter(12, keyId));
					runUpdate(sql, params);
					params.clear();

					sql = "INSERT INTO asys_constraintcolumns VALUES (?, ?, ?)";
					params.add(new QueryParameter(12, keyId));
					params.add(new QueryParameter(12, keyId));
					params.add(new QueryParameter(12, CacheUtils.getId(item)));
					runUpdate(sql, params);
				}
			}
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Binds nine values in table column order. Source type "bool" is stored as "boolean" and
	 * "decimal" as "double", matched ignoring case; other types are kept as given.
	 */
	private void registerColumn(String name, RSBItem item) throws Exception {
		openConnection();
		try {
			String sql = "INSERT INTO asys_tablecolumns VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			String rawType = CacheUtils.getSystemDataType(item);
			String type = rawType.toLowerCase();
			if (type.equals("bool"))
				rawType = "boolean";
			if (type.equals("decimal")) {
				rawType = "double";
			}
			List<QueryParameter> params = new ArrayList<QueryParameter>();
			params.add(new QueryParameter(12, CacheUtils.getId(item)));
			params.add(new QueryParameter(12, name));
			params.add(new QueryParameter(12, CacheUtils.getColumnName(item)));
			params.add(new QueryParameter(4, Integer.valueOf(CacheUtils.getOrdinal(item))));
			params.add(new QueryParameter(4, Boolean.valueOf(CacheUtils
					.isNullable(item))));
			params.add(new QueryParameter(12, rawType));
			params.add(new QueryParameter(4, Boolean.valueOf(CacheUtils
					.isDbGenerated(item))));
			params.add(new QueryParameter(4, Boolean.valueOf(CacheUtils
					.isOwnedByDb(item))));
			params.add(new QueryParameter(4, Integer.valueOf(CacheUtils
					.getDecimalDigits(item))));
			runUpdate(sql, params);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * The table name serves as both the Id and the TableName value.
	 */
	private void registerTableRow(String name, String type) throws Exception {
		openConnection();
		try {
			String sql = "INSERT INTO asys_tables VALUES (?, ?, ?, ?, ?)";
			List<QueryParameter> params = new ArrayList<QueryParameter>();
			params.add(new QueryParameter(12, name));
			params.add(new QueryParameter(12, name));
			params.add(new QueryParameter(12, type));
			params.add(new QueryParameter(12, "ExampleVendor"));
			params.add(new QueryParameter(12, "DynamicsCRM"));
			runUpdate(sql, params);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Writes one asys_procedures row, then one asys_procedureparameters row per parameter item.
	 */
	public void registerProcedures(String name, List<RSBItem> parameters)
			throws Exception {
		openConnection();
		try {
			registerProcedure(name, "PROCEDURE");
			for (RSBItem param : parameters) {
				registerProcedureParam(name, param);
			}
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Each value is copied from the item attribute of the same name as the target column.
	 */
	private void registerProcedureParam(String procedureName, RSBItem parameter)
			throws Exception {
		openConnection();
		try {
			String sql = "INSERT INTO asys_procedureparameters VALUES (?,?,?,?,?,?,?)";
			List<QueryParameter> params = new ArrayList<QueryParameter>();

			params.add(new QueryParameter(12, parameter.getAttr("Id")));
			params.add(new QueryParameter(12, parameter.getAttr("ProcedureName")));
			params.add(new QueryParameter(12, parameter.getAttr("ParameterName")));
			params.add(new QueryParameter(4, parameter.getAttr("Ordinal")));
			params.add(new QueryParameter(12, parameter.getAttr("Direction")));
			params.add(new QueryParameter(12, parameter.getAttr("DataType")));
			params.add(new QueryParameter(4, parameter.getAttr("Scale")));
			runUpdate(sql, params);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * The procedure name serves as both the Id and the ProcedureName value.
	 */
	private void registerProcedure(String name, String category)
			throws Exception {
		openConnection();
		try {
			String sql = "INSERT INTO asys_procedures VALUES (?, ?, ?)";
			List<QueryParameter> params = new ArrayList<QueryParameter>();
			params.add(new QueryParameter(12, name));
			params.add(new QueryParameter(12, name));
			params.add(new QueryParameter(12, category));
			runUpdate(sql, params);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Silently does nothing when no MessageListener is attached.
	 */
	private void report(String msg, int pri) {
		if (this.listener != null)
			this.listener.logMessage(msg, pri);
	}
}
