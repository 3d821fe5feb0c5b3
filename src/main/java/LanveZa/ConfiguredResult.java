package LanveZa;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** The result of a query: its rows, metadata from the column items of its tables, and the pages after it. */
public class ConfiguredResult extends DynamicsResultSet {
	public ConfiguredResult(List<RSBItem> rows, List<RSBItem> columnItems, ConnectionContext context) throws RSBException {
		this.rows = rows;
		this.context = context;
		setMetaData(columnItems != null ? new ColumnMetaData(columnItems, context) : ColumnMetaData.of(columnsOf(rows), context));
	}

	/** Rows that come without column items (sys_keycolumns): their attributes, as text columns. */
	private static ColumnDefinition[] columnsOf(List<RSBItem> rows) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (RSBItem row : rows) {
			names.addAll(Arrays.asList(row.listAttrs()));
		}
		ColumnDefinition[] columns = new ColumnDefinition[names.size()];
		int i = 0;
		for (String name : names) {
			columns[i++] = new ColumnDefinition(name, 2000, 12);
		}
		return columns;
	}

	public ConfiguredResult(List<RSBItem> rows, Hashtable<String, List<RSBItem>> schemas, StringUtil query, ConnectionContext context) throws Exception {
		this(rows, schemas, query, context, false);
	}

	public ConfiguredResult(List<RSBItem> rows, Hashtable<String, List<RSBItem>> schemas, StringUtil query, ConnectionContext context, boolean useRawName) throws Exception {
		this.rows = rows;
		this.context = context;
		this.useRawName = useRawName;
		setMetaData(new ColumnMetaData(schemas, query.getSelect() != null ? query.getSelect() : query.getQueryTarget(), context));
	}

	@Override
	public boolean next() throws SQLException {
		while (this.rows != null) {
			if (super.next()) {
				this.rowsRead++;
				return true;
			}
			if (this.nextPage == null || this.context == null) {
				return false;
			}
			try {
				this.rows = this.context.fetchNextPage(this);
			} catch (Exception ex) {
				throw new SQLException(ex.getMessage());
			}
			this.rowIndex = -1;
			if (this.rows.isEmpty()) {
				this.nextPage = null;
			}
		}
		return false;
	}
}
