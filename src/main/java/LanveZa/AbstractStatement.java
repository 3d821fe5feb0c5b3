/*
 * Implements JDBC Statement on top of a CacheQueryExecutor. SQL text is parsed into a StringUtil
 * statement and handed to the executor. The returned DynamicsResultSet becomes the current result
 * and is linked back to this statement. Whether the executor is ready decides the route: when it
 * is, execute and executeQuery skip the statement-type checks, and executeUpdate refuses to run.
 * getResultSet and getUpdateCount read state left by the latest execution. Batches, cancel,
 * timeouts and fetch tuning are accepted without effect, and executeBatch throws.
 */
package LanveZa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public abstract class AbstractStatement implements Statement
{
    /**
     * Created once in the constructor and reused for every execution. Its params are what
     * clearParameters empties, and its context supplies the update count.
     */
    protected CacheQueryExecutor executor;
    /**
     * The internal connection context of the wrapping connection. It decides passthrough mode and
     * holds the generated-key and last result sets.
     */
    public final ConnectionContext conn;
    protected ResultSet resultSet;
    String sql;
    /**
     * The outer connection object, kept so getConnection can return it.
     */
    private EngineConnectionBase connection;
    private boolean closed;
    
    public AbstractStatement(final EngineConnectionBase conn) {
        this.sql = null;
        this.conn = conn.internalConnection;
        this.connection = conn;
        this.executor = new CacheQueryExecutor(this.conn);
        // A new CacheStatus bound to the same context is attached to the executor before any query
        // runs.
        final CacheStatus cs = new CacheStatus();
        cs.setConnection(this.conn);
        this.executor.cacheState = cs;
    }
    
    protected void clearParameters() throws SQLException {
        this.executor.params.clear();
    }
    
    /**
     * Runs an already parsed statement and records its result. The back-reference set on the
     * result set lets it reach this statement. Any failure is rethrown as an SQLException that
     * carries only the original message.
     */
    protected boolean executeStatement(final StringUtil statement) throws SQLException {
        try {
            this.resultSet = (DynamicsResultSet)this.executor.executeQuery(statement);
            ((DynamicsResultSet)this.resultSet).statement = this;
            return this.resultSet != null;
        }
        catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }
    
    protected boolean hasExecutor() {
        return this.executor.isReady();
    }
    
    public boolean execute(final String sql) throws SQLException {
        this.sql = sql;
        Object result = null;
        try {
            // A ready executor sends every SQL string through executeQuery, with no check of the
            // statement type.
            if (this.executor.isReady()) {
                this.resultSet = this.executeQuery(sql);
                if (this.resultSet == null) {
                    return false;
                }
                return true;
            }
            else {
                StringUtil state;
                // Passthrough mode uses the lighter query parser instead of the full parser.
                if (!this.conn.isQueryPassthrough()) {
                    state = StringUtil.parse(sql);
                }
                else {
                    state = StringUtil.parseQuery(sql);
                }
                // Outside passthrough, non-SELECT statements run directly and an EmptyResult
                // counts as no result. For example, an UPDATE returns false while a SELECT returns
                // true.
                if (!this.conn.isQueryPassthrough() && state.getSelect() == null) {
                    this.resultSet = (DynamicsResultSet)this.executor.executeQuery(state);
                    if (this.resultSet instanceof EmptyResult) {
                        this.resultSet = null;
                    }
                    return this.resultSet != null;
                }
                // SELECTs and passthrough text go through executeQuery, so they get its checks and
                // the result's back-reference.
                this.resultSet = this.executeQuery(sql);
                if (this.resultSet != null) {
                    return true;
                }
                return false;
            }
        }
        catch (Exception ex2) {
            throw new SQLException(ex2.getMessage());
        }
    }
    
    public ResultSet getResultSet() throws SQLException {
        return this.resultSet;
    }
    
    public ResultSet executeQuery(final String sql) throws SQLException {
        this.sql = sql;
        Object result = null;
        // The ParseSql setting defaults to true. When false, it turns off both the full parser and
        // the SELECT-only check below.
        final boolean parseSql = Settings.instance.getBool("ParseSql", true);
        try {
            StringUtil state;
            if (!this.executor.isReady() && !this.conn.isQueryPassthrough() && parseSql) {
                state = StringUtil.parse(sql);
            }
            else {
                state = StringUtil.parseQuery(sql);
            }
            // Outside passthrough, with an idle executor and parsing on, only SELECT or INSERT is
            // accepted. An UPDATE here throws, and the message is rethrown unchanged by the catch
            // below.
            if (!this.conn.isQueryPassthrough() && state.getSelect() == null && state.getInsert() == null && !this.executor.isReady() && parseSql) {
                throw new SQLException("executeQuery only accepts the SELECT statement, use executeUpdate instead.");
            }
            this.resultSet = (DynamicsResultSet)this.executor.executeQuery(state);
            ((DynamicsResultSet)this.resultSet).statement = this;
        }
        catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
        return this.resultSet;
    }
    
    public int executeUpdate(final String sql) throws SQLException {
        this.sql = sql;
        Object execResult = null;
        try {
            // A ready executor makes this call fail outright, so such calls must go through
            // execute or executeQuery.
            if (this.executor.isReady()) {
                throw new SQLException("Please use executeQuery instead when executing stored procedure");
            }
            final StringUtil statement = StringUtil.parse(sql);
            if (statement.getSelect() != null) {
                throw new SQLException("executeUpdate does not accept SELECT statement, use executeQuery instead.");
            }
            this.executor.executeQuery(statement);
            // The executor context's row limit is what gets reported as the affected row count.
            return this.executor.context.getRowLimit();
        }
        catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Reads the same row limit that executeUpdate returns, and -1 only when no executor is set.
     */
    public int getUpdateCount() throws SQLException {
        if (this.executor != null) {
            return this.executor.context.getRowLimit();
        }
        return -1;
    }
    
    public void addBatch(final String sql) throws SQLException {
    }
    
    public void cancel() throws SQLException {
    }
    
    public void clearBatch() throws SQLException {
    }
    
    public void clearWarnings() throws SQLException {
    }
    
    /**
     * Marks the statement closed and releases the current result set. The executor and connection
     * are left as they are.
     */
    public void close() throws SQLException {
        this.closed = true;
        if (this.resultSet != null) {
            this.resultSet.close();
        }
        this.resultSet = null;
    }
    
    /**
     * The key and column arguments are ignored. Generated keys are read from the connection
     * through getGeneratedKeys.
     */
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        return this.execute(sql);
    }
    
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        return this.execute(sql);
    }
    
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        return this.execute(sql);
    }
    
    public int[] executeBatch() throws SQLException {
        throw new SQLException("This operation is not supported.");
    }
    
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        return this.executeUpdate(sql);
    }
    
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        return this.executeUpdate(sql);
    }
    
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        return this.executeUpdate(sql);
    }
    
    public Connection getConnection() throws SQLException {
        return this.connection;
    }
    
    public int getFetchDirection() throws SQLException {
        return 0;
    }
    
    public int getFetchSize() throws SQLException {
        return 0;
    }
    
    public ResultSet getGeneratedKeys() throws SQLException {
        return this.conn.getKeyResultSet();
    }
    
    public int getMaxFieldSize() throws SQLException {
        return 0;
    }
    
    public int getMaxRows() throws SQLException {
        return 0;
    }
    
    public boolean getMoreResults() throws SQLException {
        return this.getMoreResults(-1);
    }
    
    /**
     * The argument is ignored. Closes the current result set and resets the context's row limit to
     * -1 and clears its row source. There is never a further result, so this always returns false.
     */
    public boolean getMoreResults(final int i) throws SQLException {
        if (this.resultSet != null) {
            this.resultSet.close();
        }
        this.conn.setRowLimit(-1);
        this.conn.clearRowSource();
        return false;
    }
    
    public int getQueryTimeout() throws SQLException {
        return 0;
    }
    
    /**
     * 1007 is ResultSet.CONCUR_READ_ONLY.
     */
    public int getResultSetConcurrency() throws SQLException {
        return 1007;
    }
    
    /**
     * 2 is ResultSet.CLOSE_CURSORS_AT_COMMIT.
     */
    public int getResultSetHoldability() throws SQLException {
        return 2;
    }
    
    /**
     * 1003 is ResultSet.TYPE_FORWARD_ONLY.
     */
    public int getResultSetType() throws SQLException {
        return 1003;
    }
    
    /**
     * Returns a new empty warning on each call rather than null.
     */
    public SQLWarning getWarnings() throws SQLException {
        return new SQLWarning();
    }
    
    public void setCursorName(final String name) throws SQLException {
    }
    
    public void setEscapeProcessing(final boolean enable) throws SQLException {
    }
    
    public void setFetchDirection(final int direction) throws SQLException {
    }
    
    public void setFetchSize(final int rows) throws SQLException {
    }
    
    public void setMaxFieldSize(final int max) throws SQLException {
    }
    
    public void setMaxRows(final int max) throws SQLException {
    }
    
    public void setQueryTimeout(final int seconds) throws SQLException {
    }
    
    /**
     * Reads the result set held by the connection context, not this statement's own resultSet
     * field.
     */
    public ResultSet getLastResult() throws SQLException {
        return this.conn.getResultSet();
    }

    public boolean isClosed() throws SQLException {
        return this.closed;
    }

    public void closeOnCompletion() throws SQLException {
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public void setPoolable(final boolean poolable) throws SQLException {
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    /**
     * Unwraps only to types this object already is; no delegate is consulted.
     */
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
