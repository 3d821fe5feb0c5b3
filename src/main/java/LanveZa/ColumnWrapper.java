package LanveZa;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** One column of a cache-table schema: a column metadata item, plus the SELECT column it came from, if any. */
public class ColumnWrapper {
	private final RSBItem item;
	public QueryExpr column;

	public ColumnWrapper(RSBItem item) {
		this.item = item;
	}

	private String attr(String name) {
		try {
			return item.getAttr(name);
		} catch (RSBException e) {
			return null;
		}
	}

	/** The cache-table column name: the SELECT alias when there is one, else the source column name. */
	public String getColumnName() {
		if (column != null && !StringUtils.isEmpty(column.alias))
			return column.alias;
		return getSourceName();
	}

	public String getSourceName() {
		String name = attr("COLUMN_NAME");
		return name != null ? name : attr("ColumnName");
	}

	public boolean isPrimaryKey() {
		String key = attr("IsKey");
		try {
			return StringUtils.parseBooleanOr(key != null ? key : attr("ISKEY"), false);
		} catch (RSBException e) {
			return false;
		}
	}

	public String getDataType() {
		return attr("DataType");
	}

	public String getPrecision() {
		return attr("NumericPrecision");
	}

	public String getScale() {
		return attr("NumericScale");
	}

	public String getColumnSize() {
		return attr("COLUMN_SIZE");
	}

	public ColumnWrapper copy() {
		ColumnWrapper c = new ColumnWrapper(item);
		c.column = column;
		return c;
	}
}
