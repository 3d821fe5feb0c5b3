package LanveZa;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of a SQL dialect renderer.
 */
public abstract class SqlRenderer
{
	/**
	 * Set of driver-classes bound to their SqlRenderer implementations.
	 */
	private static final Hashtable<String, SqlRenderer> DRIVERS = new Hashtable<String, SqlRenderer>();

	/**
	 * Derby dialect singleton.
	 */
	static final DerbyDialect derbyDialect = new DerbyDialect();

	/**
	 * Google Cloud SQL dialect singleton.
	 */
	static final CloudSqlDialect cloudSqlDialect = new CloudSqlDialect();

	/**
	 * SQL Server dialect singleton.
	 */
	static final SqlServerDialect sqlServerDialect = new SqlServerDialect();

	/**
	 * SQLite dialect singleton.
	 */
	static final SqliteDialect sqliteDialect = new SqliteDialect();

	/**
	 * MySQL dialect singleton.
	 */
	static final MySqlDialect mysqlDialect = new MySqlDialect();

	/**
	 * Oracle dialect singleton.
	 */
	static final OracleDialect oracleDialect = new OracleDialect();

	/**
	 * Oracle legacy driver dialect singleton.
	 */
	static final OracleLegacyDialect oracleLegacyDialect = new OracleLegacyDialect();

	/**
	 * ODBC dialect singleton.
	 */
	static final OdbcDialect odbcDialect = new OdbcDialect();

	/**
	 * Postgres dialect singleton.
	 */
	static final PostgresDialect postgresDialect = new PostgresDialect();

	/**
	 * Keys are upper-cased, so getDialect matches driver class names regardless of case.
	 * getDialect returns copy() of these instances, never the stored instance itself.
	 */
	static
	{
		// Load standard SQL engines list into a DRIVERS map
		DRIVERS.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), derbyDialect);
		DRIVERS.put("com.google.cloud.sql.Driver".toUpperCase(), cloudSqlDialect);
		DRIVERS.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), sqlServerDialect);
		DRIVERS.put("org.sqlite.JDBC".toUpperCase(), sqliteDialect);
		DRIVERS.put("com.mysql.jdbc.Driver".toUpperCase(), mysqlDialect);
		DRIVERS.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleDialect);
		DRIVERS.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), oracleLegacyDialect);
		DRIVERS.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), odbcDialect);
		DRIVERS.put("org.postgresql.Driver".toUpperCase(), postgresDialect);
	}

	/** Reference to quoter settings. */
	private NameQuoter settings;

	/** Enable the renderer or not. */
	private boolean enabled = false;
	/**
	 * Never null: it starts empty, and setReservedWords ignores null.
	 */
	private String[] reservedWords = new String[0];
	private String name;
	private String driverName;

	/**
	* Connects to a database based on the specific driver.
	*/
	public Connection connect(String connection) throws SQLException
	{
		// A null or empty connection string fails before any driver is loaded.
		if ((connection == null) || (connection.length() <= 0))
			throw new SQLException("[" + this.getName() + "]: " + "The connection string cannot be empty.");
		// A driver set through setDriverName takes precedence over the dialect's own class.
		String driverClass = (driverName != null) ? driverName : this.getDriverClassName();
		try
		{
			// Loading the class runs its static initializer, which is how JDBC drivers register
			// with DriverManager. Any failure becomes an SQLException that names the class.
			Class.forName(driverClass).newInstance();
		} catch (Exception ex)
		{
			throw new SQLException("Unable to load the appropriate driver: [" +
			                       driverClass + "]. Details: " + ex.getMessage() + ".");
		}
		return DriverManager.getConnection(connection);
	}

	/**
	 * Gets the custom name, falling back to the driver class name.
	 */
	public String getName()
	{
		// An empty name is replaced by the driver class name and kept. Later calls return that
		// name until setName changes it.
		if (name == null || name.length() <= 0)
		{
			name = this.getDriverClassName();
		}

		if (reservedWords.length > 0)
		{
		}
		return name;
	}

	/**
	 * Sets the custom name.
	 *
	 * @param value The value to set.
	 */
	public void setName(String value)
	{
		name = value;
	}

	/**
	 * Gets the driver class name for the database connection.
	 */
	public abstract String getDriverClassName();

	/** Sets the driver class to load instead of the dialect's own (a dialect chosen by database kind). */
	public void setDriverName(String value)
	{
		driverName = value;
	}

	protected String getDriverName()
	{
		return driverName;
	}

	/**
	 * Sets driver's list of reserved words; null is ignored.
	 */
	public void setReservedWords(String[] words)
	{
		if (words != null)
		{
			reservedWords = words;
		}
	}

	/**
	 * Returns the format pattern used to quote names.
	 */
	public String getQuotePattern()
	{
		return "\"%s\"";
	}

	/**
	 * Converts the raw non-null value from the result set.
	 */
	public Object convertValue(Object value, int type) throws SQLException
	{
		return value;
	}

	/**
	 * Maps column JDBC type.
	 */
	public int mapType(int jdbcType)
	{
		return jdbcType;
	}

	/**
	 * Gets the name of BYTE type in the target SQL dialect.
	 */
	public abstract String getByteTypeName();

	/**
	 * Gets the name of BOOLEAN type in the target SQL dialect.
	 */
	public abstract String getBooleanTypeName();

	/**
	 * Gets the name of INTEGER type in the target SQL dialect.
	 */
	public abstract String getIntegerTypeName();

	/**
	 * Gets the name of BIGINT type in the target SQL dialect.
	 */
	public abstract String getBigintTypeName();

	/**
	 * Gets the name of DOUBLE type in the target SQL dialect.
	 */
	public abstract String getDoubleTypeName();

	/**
	 * Gets the name of DECIMAL type in the target SQL dialect.
	 */
	public String getDecimalType(int precision, int scale)
	{
		// Clamps to the dialect's limits, with scale checked last so it never exceeds precision.
		// With max precision 38 and the default max scale, (50, -2) gives decimal(38, 0) and (5,
		// 10) gives decimal(5, 5).
		if (precision < 1)
			precision = 1;
		if (precision > getMaxPrecision())
			precision = getMaxPrecision();
		if (scale < 0)
			scale = 0;
		if (scale > getMaxScale())
			scale = getMaxScale();
		if (scale > precision)
			scale = precision;
		return "decimal(" + precision + ", " + scale + ")";
	}

	/**
	 * Gets max precision for DECIMAL type in the target SQL dialect.
	 */
	protected abstract int getMaxPrecision();

	/**
	 * Gets max scale for DECIMAL type in the target SQL dialect.
	 */
	protected int getMaxScale()
	{
		// By default, scale may be as large as precision.
		return getMaxPrecision();
	}

	/**
	 * Gets the name of TIME type in the target SQL dialect.
	 */
	public abstract String getTimeTypeName();

	/**
	 * Gets the name of DATETIME type in the target SQL dialect.
	 */
	public abstract String getDateTimeTypeName();

	/**
	 * Gets the name of VARCHAR type in the target SQL dialect.
	 */
	public abstract String getVarcharTypeName(int size);

	/**
	 * Gets a value indicating whether supports auto increment.
	 */
	public abstract boolean supportsAutoIncrement();

	/**
	 * Gets a value indicating whether supports unicode names.
	 */
	public abstract boolean supportsUnicodeNames();

	/**
	 * Gets a value indicating whether supports boolean type.
	 */
	public abstract boolean supportsBooleanType();

	/**
	 * Gets a value indicating whether supports transactions.
	 */
	public boolean supportsTransactions()
	{
		return true;
	}

	/**
	 * Gets a value indicating whether supports outer join.
	 */
	public boolean supportsOuterJoin()
	{
		return true;
	}

	/**
	 * Formats RENAME_TABLE statement for target SQL dialect.
	 */
	public abstract String getRenameTableSql(String oldTableName, String newTableName) throws Exception;

	public boolean supportsCaseInsensitiveNames()
	{
		return true;
	}

	public boolean storesUpperCase()
	{
		return false;
	}

	public boolean storesLowerCase()
	{
		return false;
	}

	/**
	 * Retrieves SQL quoter settings assigned to the renderer, creating them on first use.
	 */
	public NameQuoter getSettings()
	{
		// Built once from the dialect's overrides and cached. setSettings replaces it, and setting
		// null causes a rebuild on next use.
		if (settings == null)
		{
			settings = new NameQuoter(this.getQuotePattern(),
			                          this.getParamPrefix(),
			                          this.supportsAutoIncrement(),
			                          this.supportsUnicodeNames(),
			                          this.supportsBooleanType(),
			                          this.storesUpperCase(), this.storesLowerCase()
			                         );
		}
		return settings;
	}

	public void setSettings(NameQuoter value)
	{
		settings = value;
	}

	/**
	 * Gets the explicit parameter prefix in target SQL dialect.
	 */
	public String getParamPrefix()
	{
		return "@";
	}

	/**
	 * Sets whether the renderer is enabled.
	 */
	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	/**
	 * Returns whether the renderer is enabled.
	 */
	public boolean isFlagSet()
	{
		return enabled;
	}

	/**
	 * Returns an array of primary key columns for the specified table.
	 */
	public String[] getPrimaryKeys(Connection connect, String tableName) throws SQLException
	{
		// JDBC metadata lookups expect the table name as the database stores it, so the name is
		// folded to match. Upper case wins if a dialect reports both.
		if (this.storesUpperCase())
		{
			tableName = tableName.toUpperCase();
		}

		else if (this.storesLowerCase())
		{
			tableName = tableName.toLowerCase();
		}

		DatabaseMetaData md = connect.getMetaData();
		// A null catalog and schema don't narrow the search, so same-named tables in several
		// schemas add their keys together.
		ResultSet r = md.getPrimaryKeys(null, null, tableName);

		List list = new ArrayList();

		while (r.next())
		{
			list.add(r.getString("COLUMN_NAME"));
		}
		return (String[]) list.toArray(new String[] {});
	}

	/**
	 * Returns the column names of the specified table.
	 */
	public String[] getColumnNames(Connection connect, String tableName) throws SQLException
	{
		if (this.storesUpperCase())
		{
			tableName = tableName.toUpperCase();
		}
		else if (this.storesLowerCase())
		{
			tableName = tableName.toLowerCase();
		}
		// A null column pattern returns every column.
		ResultSet r = connect.getMetaData().getColumns(null, null, tableName, null);
		List<String> list = new ArrayList<String>();
		while (r.next())
		{
			list.add(r.getString("COLUMN_NAME"));
		}
		r.close();
		return list.toArray(new String[0]);
	}

	protected abstract SqlRenderer copy();

	/**
	 * Retrieves a vendor/version-specific dialect based on the provided JDBC driver class name.
	 */
	public static SqlRenderer getDialect(String driverClassName) throws SQLException
	{
		// A null driverClassName throws NullPointerException, and an unknown one returns null.
		// Callers receive copy() of the registered instance, not the instance itself.
		SqlRenderer dialect = DRIVERS.get(driverClassName.toUpperCase());

		if (dialect != null)
		{
			dialect = dialect.copy();
		}
		return dialect;
	}

	/**
	 * Returns a new dialect renderer for a given database engine.
	 */
	public static SqlRenderer forEngine(DatabaseType engine)
	{
		SqlRenderer dialect;

		// Each call creates a new instance. An engine without a case here gets DefaultDialect, and
		// a null engine throws NullPointerException.
		switch (engine)
		{
			case Derby:
				dialect = new DerbyDialect();
				break;

			case MySQL:
				dialect = new MySqlDialect();
				break;

			case Oracle:
				dialect = new OracleDialect();
				break;

			case PostgreSQL:
				dialect = new PostgresDialect();
				break;

			case SQLServer:
				dialect = new SqlServerDialect();
				break;

			default:
				dialect = new DefaultDialect();
		}
		return dialect;
	}

	protected String renderDataSet(StringUtil dataSet) throws Exception
	{
		// Renders with the cached quoter settings, building them on first use.
		return dataSet.toSql(getSettings());
	}
}
