package LanveZa;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** A result with fixed columns: from items, or from values listed row after row. */
public class RsbResultSet extends DynamicsResultSet {
	public RsbResultSet(List<RSBItem> items, ColumnDefinition[] columns, ConnectionContext context) throws SQLException {
		this.rows = items;
		this.context = context;
		try {
			setMetaData(ColumnMetaData.of(columns, context));
		} catch (RSBException ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public RsbResultSet(String[] values, ColumnDefinition[] columns, ConnectionContext context) throws SQLException {
		this(toItems(values, columns), columns, context);
	}

	private static List<RSBItem> toItems(String[] values, ColumnDefinition[] columns) throws SQLException {
		List<RSBItem> items = new ArrayList<RSBItem>();
		try {
			for (int i = 0; columns.length > 0 && i + columns.length <= values.length; i += columns.length) {
				RSBItem item = ItemFactory.newItem();
				for (int c = 0; c < columns.length; c++) {
					item.setAttr(columns[c].name, values[i + c]);
				}
				items.add(item);
			}
		} catch (RSBException ex) {
			throw new SQLException(ex.getMessage());
		}
		return items;
	}
}
