package LanveZa;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

/** Rows of a result (script items), the cursor over them, its column metadata and the next page to fetch. */
public abstract class ResultSetBase {
	public List<RSBItem> rows;
	public int rowIndex = -1;
	public ColumnMapper metaData;
	public Hashtable<String, Integer> columnIndexes;
	public ConnectionContext context;
	public int rowsRead = 0;
	public PageState nextPage;

	/** Sets the metadata and indexes its column names (lower case, 1-based). */
	protected void setMetaData(ColumnMetaData meta) {
		this.metaData = meta;
		this.columnIndexes = new Hashtable<String, Integer>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String name = meta.getColumnName(i);
			if (name != null) {
				this.columnIndexes.put(name.toLowerCase(), Integer.valueOf(i));
			}
		}
	}

	protected String mapColumnName(String name) {
		return this.metaData == null ? name : this.metaData.mapColumnName(name);
	}

	public abstract boolean advanceRow() throws Exception;

	public abstract boolean next() throws SQLException;

	public abstract void close() throws SQLException;
}
