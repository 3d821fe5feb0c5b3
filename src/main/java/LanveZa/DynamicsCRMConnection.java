package LanveZa;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/** The JDBC connection handed out by the driver, over an open connection context. */
public class DynamicsCRMConnection extends EngineConnectionBase {
	private boolean closed = false;

	public DynamicsCRMConnection(ConnectionContext internalConnection) {
		super(internalConnection);
	}

	public Statement createStatement(int resultSetType, int concurrency, int holdability) throws SQLException {
		validateResultSetType(resultSetType, concurrency, holdability);
		return new DynamicsCRMStatement(this);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new DynamicsCRMDatabaseMetaData(this);
	}

	@Override
	public void close() throws SQLException {
		if (!this.closed) {
			super.close();
			this.closed = true;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	public boolean isValid(int timeout) throws SQLException {
		return !this.closed;
	}

	public String getSchema() throws SQLException {
		return this.internalConnection.getProperty("Schema");
	}

	public void setSchema(String schema) throws SQLException {
	}

	public Properties getClientInfo() throws SQLException {
		return new Properties();
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void abort(Executor executor) throws SQLException {
		close();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
