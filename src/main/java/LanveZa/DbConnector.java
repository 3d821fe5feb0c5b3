/*
 * Wraps one JDBC connection and keeps one prepared statement, a queue of typed parameters, one
 * current result set and the last update count. A SqlRenderer dialect is chosen from the driver
 * name, or failing that from a DatabaseType. It opens the connection and maps parameter types,
 * values and SQL type names. Calls go in order: open, then prepare(sql), addParameter for each
 * placeholder in order, execute or executeQuery, then next and the zero-based getters on the
 * result set. Any prepare wipes the queued parameters, the row limit and the current result.
 */
package LanveZa;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class DbConnector {
    /**
     * These values equal the java.sql.Types codes of the same names, so they can be passed
     * straight to addParameter.
     */
    public static final int TYPE_VARCHAR = 12;
    public static final int TYPE_INTEGER = 4;
    public static final int TYPE_DOUBLE = 8;
    public static final int TYPE_BIGINT = -5;
    public static final int TYPE_TIMESTAMP = 93;
    public static final int TYPE_DECIMAL = 3;
    public static final int TYPE_TIME = 92;

    private static final String DERBY_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";

    private SqlRenderer driver;
    private Connection connection;
    private ResultSet resultSet;
    private String driverName;
    private String connectionString;
    private PreparedStatement statement;
    private boolean externalStatement = false;
    /**
     * updateCount is -1 while the last execution gave a result set or nothing has run. A rowLimit
     * of zero or less means setMaxRows is not called.
     */
    private int updateCount, rowLimit;
    private List<QueryParameter> parameters = new ArrayList<QueryParameter>();

    public DbConnector(String driverName, String connectionString)
            throws SQLException {
        this(driverName, connectionString, DatabaseType.Generic);
    }

    /**
     * The field keeps driverName exactly as given, even null or empty, so getDriverName returns
     * that. Only the local copy falls back to the embedded Derby class for the dialect lookup. If
     * no dialect is registered for the name, the DatabaseType engine is used and given the
     * possibly defaulted name.
     */
    public DbConnector(String driverName, String connectionString, DatabaseType databaseType) throws SQLException {
        if (connectionString == null) {
            throw new SQLException("Connection string can not be null.");
        }
        this.connectionString = connectionString;
        this.driverName = driverName;
        if ((driverName == null) || (driverName.length() <= 0)) {
            driverName = DERBY_DRIVER_CLASS;
        }
        this.driver = SqlRenderer.getDialect(driverName);
        if (this.driver == null) {
            this.driver = SqlRenderer.forEngine(databaseType);
            this.driver.setDriverName(driverName);
        }
    }

    public String getConnectionString() {
        return this.connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getDriverName() {
        return this.driverName;
    }

    /**
     * A connector that was never opened, or that close has nulled, counts as closed.
     */
    public boolean isClosed() throws SQLException {
        if (this.connection == null) {
            return true;
        }
        return this.connection.isClosed();
    }

    public void open() throws SQLException {
        if (!this.isClosed()) {
            return;
        }
        this.connection = driver.connect(this.connectionString);
        this.applyPragmas();
    }

    private void applyPragmas() {
        if ((this.driver != null) && (this.driver instanceof SqliteDialect)) {
            try {
                this.executeStatement("PRAGMA journal_mode = OFF;");
                this.executeStatement("PRAGMA synchronous = OFF;");
                this.executeStatement("PRAGMA auto_vacuum = 1;");
                this.executeStatement("PRAGMA count_changes = 0;");
            } catch (Exception e) {
            }
        }
    }

    private void executeStatement(String sql) throws Exception {
        this.prepare(sql, false);
        this.execute();
    }

    /**
     * Does nothing unless the connection is open. A SQLException whose SQL state is "S1011" is
     * ignored; any other state is rethrown.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            if ((this.connection) != null) {
                if (!this.connection.isClosed()) {
                    this.connection.setAutoCommit(autoCommit);
                }
            }
        } catch (SQLException x) {
            if (!"S1011".equals(x.getSQLState())) {
                throw x;
            }

        }
    }

    /**
     * The current result set is closed before committing. The connection must have been opened.
     */
    public void commit() throws SQLException {
        this.closeResultSet();
        this.connection.commit();
    }

    public void rollback() throws SQLException {
        this.closeResultSet();
        this.connection.rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        if (this.connection == null) {
            throw new SQLException("Unable to retrieve the database meta.");
        }
        return this.connection.getMetaData();
    }

    /**
     * The next prepare, prepare() or setStatement resets the limit to zero through reset, so set
     * it after preparing and before executing.
     */
    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    /**
     * Closes the result set, statement and connection in that order, swallowing each failure.
     * Nulling the statement and connection makes isClosed true afterwards. Unlike reset, this also
     * closes a statement adopted through setStatement.
     */
    public void close() throws SQLException {
        this.closeResultSet();
        try {
            if ((this.statement) != null) {
                this.statement.close();
                this.statement = null;
            }
        } catch (Exception e) {
        }

        try {
            if ((this.connection) != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Throws unless the connection is open. It clears the result, the queued parameters, the
     * update count and the row limit. It closes the current statement only when this class created
     * it. A statement handed in through setStatement is left open for its owner.
     */
    private void reset() throws SQLException {
        this.checkOpen();
        this.closeResultSet();
        this.parameters.clear();
        this.updateCount = -1;
        this.rowLimit = 0;
        if ((this.statement != null) && (!this.externalStatement)) {
            try {
                this.statement.close();
            } catch (Exception x) {
            }

        }
    }

    /**
     * The new statement is marked as owned, so the next reset closes it.
     */
    public void prepare(String q, boolean cb) throws SQLException {
        reset();
        this.statement = createStatement(q, cb);
        this.externalStatement = false;
    }

    public void prepare(String q) throws SQLException {
        reset();
        this.statement = createStatement(q, false);
        this.externalStatement = false;
    }

    /** Clears the last result, parameters and statement before a new series of commands. */
    public void prepare() throws SQLException {
        reset();
    }

    /** Reads rows from a result set obtained elsewhere; closeCurrent closes the one held now. */
    public void attachResultSet(ResultSet rs, boolean closeCurrent) {
        if (closeCurrent) {
            this.closeResultSet();
        }
        this.resultSet = rs;
    }

    /**
     * Only scrollable result sets are rewound. A forward-only set is left where it is, without
     * error.
     */
    public void beforeFirst() throws SQLException {
        this.checkResultSet();
        if (this.resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            this.resultSet.beforeFirst();
        }
    }

    /**
     * reset closes any statement owned here, then adopts st. Because externalStatement is true,
     * later resets leave st open; close() still closes it.
     */
    public void setStatement(PreparedStatement st) throws SQLException {
        this.reset();
        this.statement = st;
        this.externalStatement = true;
    }

    public PreparedStatement createStatement(String q, boolean cb)
            throws SQLException {
        return this.connection.prepareStatement(q);
    }

    /**
     * The field is nulled in finally, so after a failed close checkResultSet still reports that no
     * result is available.
     */
    public void closeResultSet() {
        try {
            if ((this.resultSet) != null) {
                this.resultSet.close();
            }
        } catch (Exception x) {
        } finally {
            this.resultSet = null;
        }
    }

    public void execute() throws SQLException {
        this.executeWithParameters(false);
    }

    public void executeQuery() throws SQLException {
        this.executeWithParameters(true);
    }

    public void addParameter(int type, Object value) {
        this.parameters.add(new QueryParameter(type, value));
    }

    public void addParameter(QueryParameter parameter) {
        this.parameters.add(parameter);
    }

    public ResultSet getResultSet() throws SQLException {
        this.checkResultSet();
        return this.resultSet;
    }

    /**
     * Binds the queued parameters to the current statement and runs it. Any earlier result set is
     * dropped and the update count is reset first, so stale results never survive a new execution.
     */
    private void executeWithParameters(boolean query) throws SQLException {
        if ((this.statement) == null) {
            throw new SQLException("No prepared statement to execute.");
        }

        this.getParamPrefix();
        statement.clearParameters();

        closeResultSet();
        this.updateCount = -1;
        // A positive limit caps the rows returned, e.g. 100 gives setMaxRows(100).
        if (this.rowLimit > 0) {
            this.statement.setMaxRows(this.rowLimit);
        }

        // Parameters bind to positions in queue order, starting at 1, after the dialect maps the
        // type and converts the value. For example, addParameter(TYPE_INTEGER, 5) then
        // addParameter(TYPE_VARCHAR, null) gives setObject(1, converted 5) and setNull(2, mapped
        // varchar type).
        for (int i = 0; i < this.parameters.size(); i++) {
            QueryParameter param = this.parameters.get(i);
            int fs = driver.mapType(param.getType());

            Object value = driver.convertValue(param.getValue(), fs);

            if (value != null) {
                this.statement.setObject(i + 1, value);
            } else {

                this.statement.setNull(i + 1, fs);
            }
        }

        // A true return from execute keeps the result set for next and the getters. Otherwise the
        // update count is stored. Any exception is rethrown as a SQLException built from its
        // formatted message alone.
        try {
            if (this.statement.execute()) {
                this.resultSet = this.statement.getResultSet();
            } else {
                this.updateCount = this.statement.getUpdateCount();
            }
        } catch (Exception x) {
            throw new SQLException(this.formatError(x));
        }
        // The queue is cleared only after a successful execution; a failure leaves the parameters
        // queued.
        this.parameters.clear();
    }

    private String formatError(Exception error) {
        return StringUtils.getExceptionMessage(error);
    }

    public int getColumnCount() throws SQLException {
        this.checkResultSet();
        return this.resultSet.getMetaData().getColumnCount();
    }

    SqlRenderer getDriver() {
        return this.driver;
    }

    public boolean next() throws SQLException {
        this.checkResultSet();
        return this.resultSet.next();
    }

    /**
     * All column getters take zero-based indexes and add one for JDBC, so getColumnName(0) reads
     * column 1.
     */
    public String getColumnName(int index) throws SQLException {
        this.checkResultSet();
        return this.resultSet.getMetaData().getColumnName(index + 1);
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    public Object getObject(int index) throws SQLException {
        this.checkResultSet();
        return this.resultSet.getObject(index + 1);
    }

    public String getString(int index) throws SQLException {
        this.checkResultSet();
        ++index;
        return this.resultSet.getString(index);
    }

    public int getInt(int index) throws SQLException {
        this.checkResultSet();
        return this.resultSet.getInt(index + 1);
    }

    public double getDouble(int index) throws SQLException {
        this.checkResultSet();
        ++index;
        return this.resultSet.getDouble(index);
    }

    public String escapeString(String value) {
        return this.driver.getSettings().quote(value);
    }

    public String toSql(StringUtil query) throws Exception {
        return this.driver.renderDataSet(query);
    }

    public String getSqlTypeName(String typeName, int size) throws SQLException {
        return this.getTypeDefinition(typeName, size, 6);
    }

    /**
     * For the java.sql.Types codes DECIMAL, INTEGER, BIGINT, FLOAT, REAL and DOUBLE, precision and
     * scale become the size and scale. Every other type uses the column size with scale 255.
     * Integer.parseInt throws NumberFormatException if these strings are null or not numeric.
     */
    public String getColumnDefinition(ColumnWrapper column) throws SQLException {
        int cs;
        String res = null;
        switch (CacheUtils.toJdbcType(column.getDataType())) {
            case 3:
            case 4:
            case -5:
            case 6:
            case 7:
            case 8: {
                cs = Integer.parseInt(column.getPrecision());
                int ds = Integer.parseInt(column.getScale());
                res = this.getTypeDefinition(column.getDataType(), cs,
                    ds);
                break;
            }
            default: {
                cs = Integer.parseInt(column.getColumnSize());
                res = this.getTypeDefinition(column.getDataType(), cs,
                    255);
                break;
            }
        }
        return res;
    }

    /**
     * A null or empty name is treated as "string". The class found for it is checked in order
     * against the byte, boolean, int, long, double, BigDecimal, date and time types. Only
     * primitive long and double match, so a boxed Long or Double falls through, like any unmatched
     * class, to the varchar name built from size.
     */
    public String getTypeDefinition(String typeName, int size, int scale)
            throws SQLException {
        if ((typeName == null) || (typeName.length() <= 0)) {
            typeName = "string";
        }

        Class clz = ExpressionUtils.toClass(typeName);
        if (clz.equals(Byte.class)) {
            return this.driver.getByteTypeName();
        }
        if (clz.equals(Boolean.TYPE) || clz.equals(Boolean.class)) {
            return this.driver.getBooleanTypeName();
        }
        if (clz.equals(Integer.TYPE) || clz.equals(Integer.class)) {
            return this.driver.getIntegerTypeName();
        }
        if (clz.equals(Long.TYPE)) {
            return this.driver.getBigintTypeName();
        }
        if (clz.equals(Double.TYPE)) {
            return this.driver.getDoubleTypeName();
        }
        if (clz.equals(BigDecimal.class)) {
            return this.driver.getDecimalType(size, scale);
        }
        // This is java.sql.Date, so java.util.Date does not match here.
        if (clz.equals(Date.class)) {
            return this.driver.getDateTimeTypeName();
        }
        if (clz.equals(Time.class)) {
            return this.driver.getTimeTypeName();
        }
        return this.driver.getVarcharTypeName(size);
    }

    public String[] getTableNames() throws SQLException {
        return SchemaUtils.getTableNames(this.connection);
    }

    public String getParamPrefix() {
        return this.driver.getParamPrefix();
    }

    public String getRenameTableSql(String oldTableName, String newTableName) throws Exception {
        return this.driver.getRenameTableSql(oldTableName, newTableName);
    }

    public boolean isTransactional() {
        return this.driver.supportsTransactions();
    }

    public boolean supportsCaseInsensitiveNames() {
        return this.driver.supportsCaseInsensitiveNames();
    }

    public String[] getColumnNames(String table) throws SQLException {
        return this.driver.getColumnNames(this.connection, table);
    }

    /**
     * Run through reset before every prepare, so preparing on an unopened or closed connector
     * fails with a clear message.
     */
    private void checkOpen() throws SQLException {
        if ((this.connection) == null) {
            throw new SQLException(
                    "You cannot operate on a JavaDb before opening it.");
        }

        if (this.connection.isClosed()) {
            throw new SQLException("You cannot operate on a closed JavaDb.");
        }

    }

    private void checkResultSet() throws SQLException {
        if ((this.resultSet) == null) {
            throw new SQLException("No result set is currently available.");
        }
    }
}
