package LanveZa;

import java.sql.SQLException;

/** Reads another result while handing each row to onRow (AutoCache); onEnd gets true at the last row, false on failure or early close. */
public class CachingRowCursor extends DynamicsResultSet {
	private final DynamicsResultSet original;
	private final CacheCallback onRow, onEnd;
	private boolean ended;

	public CachingRowCursor(ResultSetBase original, CacheCallback onRow, CacheCallback onEnd, ConnectionContext context) {
		this.original = (DynamicsResultSet) original;
		this.onRow = onRow;
		this.onEnd = onEnd;
		this.context = context;
		sync();
	}

	private void sync() {
		this.rows = original.rows;
		this.rowIndex = original.rowIndex;
		this.metaData = original.metaData;
		this.columnIndexes = original.columnIndexes;
		this.nextPage = original.nextPage;
	}

	private void end(boolean success) throws SQLException {
		if (ended) return;
		ended = true;
		try {
			onEnd.invoke(Boolean.valueOf(success));
		} catch (Exception ex) {
			throw new SQLException(StringUtils.getExceptionMessage(ex));
		}
	}

	@Override
	public boolean next() throws SQLException {
		boolean more = false;
		try {
			more = original.advanceRow();
			sync();
			if (more) onRow.invoke(original);
		} catch (Exception ex) {
			end(false);
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(StringUtils.getExceptionMessage(ex));
		}
		if (!more) end(true);
		return more;
	}

	@Override
	public void close() throws SQLException {
		end(false);
		original.close();
		super.close();
	}
}
