package LanveZa;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** The rows of a query on a local cache database; closing it releases the cache connection. */
public class CachedResultSet extends RsbResultSet {
	private final CacheDatabase cache;
	private boolean releaseOnClose = true;

	public CachedResultSet(CacheDatabase cache, ResultSet rs) throws Exception {
		this(cache, columnsOf(rs.getMetaData()), rs);
	}

	// the columns are read first: reading the rows closes rs (and Derby, in autocommit, closes it at the last row)
	private CachedResultSet(CacheDatabase cache, ColumnDefinition[] columns, ResultSet rs) throws Exception {
		super(CacheUtils.readRows(rs), columns, null);
		this.cache = cache;
	}

	private static ColumnDefinition[] columnsOf(ResultSetMetaData meta) throws SQLException {
		ColumnDefinition[] columns = new ColumnDefinition[meta.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnDefinition(meta.getColumnName(i + 1), meta.getColumnDisplaySize(i + 1), meta.getColumnType(i + 1));
		}
		return columns;
	}

	public void setReleaseOnClose(boolean releaseOnClose) {
		this.releaseOnClose = releaseOnClose;
	}

	@Override
	public void close() throws SQLException {
		super.close();
		if (releaseOnClose) cache.releaseConnection();
	}
}
