package LanveZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/** A statement with '?' parameters, bound by position as executor parameters "1", "2", ... */
public class RssPreparedStatement extends AbstractStatement implements PreparedStatement {
	protected StringUtil parser;

	public RssPreparedStatement(String sql, EngineConnectionBase conn) {
		super(conn);
		this.sql = sql;
	}

	protected void parseSql() throws SQLException {
		if (this.parser == null) {
			try {
				this.parser = StringUtil.parse(this.sql);
			} catch (Exception ex) {
				throw new SQLException(ex.getMessage());
			}
		}
	}

	protected void logParameter(Object key, Object value) {
		if (this.conn.getLogFile().length() > 0 && this.conn.getVerbosity() >= 5) {
			this.conn.logMessage("Parameter [" + key + "]: [" + value + "]", 5);
		}
	}

	protected void clearParameter(int parameterIndex) {
		String name = "" + parameterIndex;
		for (int i = 0; i < this.executor.params.size(); i++) {
			if (name.equals(this.executor.params.get(i).name)) {
				this.executor.params.remove(i);
				return;
			}
		}
	}

	private void setParameter(int parameterIndex, Object value, String dataType) {
		logParameter(Integer.valueOf(parameterIndex), value);
		clearParameter(parameterIndex);
		OptionEntry entry = new OptionEntry("" + parameterIndex, value);
		entry.dataType = dataType;
		this.executor.params.add(entry);
	}

	public boolean execute() throws SQLException {
		return execute(this.sql);
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery(this.sql);
	}

	public int executeUpdate() throws SQLException {
		return executeUpdate(this.sql);
	}

	public void clearParameters() throws SQLException {
		super.clearParameters();
	}

	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return this.resultSet == null ? null : this.resultSet.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNull(int i, int sqlType) throws SQLException { setParameter(i, null, "string"); }
	public void setNull(int i, int sqlType, String typeName) throws SQLException { setParameter(i, null, "string"); }
	public void setBoolean(int i, boolean x) throws SQLException { setParameter(i, Boolean.valueOf(x), "bool"); }
	public void setByte(int i, byte x) throws SQLException { setParameter(i, Byte.valueOf(x), "int"); }
	public void setShort(int i, short x) throws SQLException { setParameter(i, Short.valueOf(x), "int"); }
	public void setInt(int i, int x) throws SQLException { setParameter(i, Integer.valueOf(x), "int"); }
	public void setLong(int i, long x) throws SQLException { setParameter(i, Long.valueOf(x), "long"); }
	public void setFloat(int i, float x) throws SQLException { setParameter(i, Float.valueOf(x), "float"); }
	public void setDouble(int i, double x) throws SQLException { setParameter(i, Double.valueOf(x), "double"); }
	public void setBigDecimal(int i, BigDecimal x) throws SQLException { setParameter(i, x, "decimal"); }
	public void setString(int i, String x) throws SQLException { setParameter(i, x, "string"); }
	public void setNString(int i, String x) throws SQLException { setParameter(i, x, "string"); }
	public void setBytes(int i, byte[] x) throws SQLException { setParameter(i, x, "binary"); }
	public void setDate(int i, Date x) throws SQLException { setParameter(i, x, "date"); }
	public void setDate(int i, Date x, Calendar cal) throws SQLException { setParameter(i, x, "date"); }
	public void setTime(int i, Time x) throws SQLException { setParameter(i, x, "time"); }
	public void setTime(int i, Time x, Calendar cal) throws SQLException { setParameter(i, x, "time"); }
	public void setTimestamp(int i, Timestamp x) throws SQLException { setParameter(i, x, "datetime"); }
	public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setParameter(i, x, "datetime"); }
	public void setURL(int i, URL x) throws SQLException { setParameter(i, x == null ? null : x.toString(), "string"); }
	public void setObject(int i, Object x) throws SQLException { setParameter(i, x, "string"); }
	public void setObject(int i, Object x, int sqlType) throws SQLException { setParameter(i, x, "string"); }
	public void setObject(int i, Object x, int sqlType, int scale) throws SQLException { setParameter(i, x, "string"); }
	public void setAsciiStream(int i, InputStream x) throws SQLException { setParameter(i, new String(readBytes(x)), "string"); }
	public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x); }
	public void setAsciiStream(int i, InputStream x, long length) throws SQLException { setAsciiStream(i, x); }
	@Deprecated
	public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { setParameter(i, new String(readBytes(x), java.nio.charset.StandardCharsets.UTF_8), "string"); }
	public void setBinaryStream(int i, InputStream x) throws SQLException { setParameter(i, readBytes(x), "binary"); }
	public void setBinaryStream(int i, InputStream x, int length) throws SQLException { setBinaryStream(i, x); }
	public void setBinaryStream(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x); }
	public void setCharacterStream(int i, Reader x) throws SQLException { setParameter(i, readChars(x), "string"); }
	public void setCharacterStream(int i, Reader x, int length) throws SQLException { setCharacterStream(i, x); }
	public void setCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x); }
	public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
	public void setNCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x); }
	public void setBlob(int i, Blob x) throws SQLException { setParameter(i, x == null ? null : x.getBytes(1, (int)x.length()), "binary"); }
	public void setBlob(int i, InputStream x) throws SQLException { setBinaryStream(i, x); }
	public void setBlob(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x); }
	public void setClob(int i, Clob x) throws SQLException { setParameter(i, x == null ? null : x.getSubString(1, (int)x.length()), "string"); }
	public void setClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
	public void setClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x); }
	public void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }
	public void setNClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
	public void setNClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x); }
	public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setSQLXML(int i, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }

	private static byte[] readBytes(InputStream in) throws SQLException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	private static String readChars(Reader in) throws SQLException {
		if (in == null) {
			return null;
		}
		try {
			StringWriter out = new StringWriter();
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString();
		} catch (IOException ex) {
			throw new SQLException(ex.getMessage());
		}
	}
}
