package LanveZa;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** ResultSetMetaData over the column rows of ColumnMapper (keys of CacheUtils.COLUMNS_COLUMNS). */
public class ColumnMetaData extends ColumnMapper implements ResultSetMetaData {
	public ColumnMetaData(Hashtable<String, List<RSBItem>> tables, SelectBuilder source, ConnectionContext context) throws Exception {
		super(CacheUtils.COLUMNS_COLUMNS, tables, source, context);
	}

	public ColumnMetaData(List<RSBItem> columnItems, ConnectionContext context) throws RSBException {
		super(CacheUtils.COLUMNS_COLUMNS, columnItems, context);
	}

	/** Metadata of fixed columns: one column item per definition. */
	static ColumnMetaData of(ColumnDefinition[] defs, ConnectionContext context) throws RSBException {
		List<RSBItem> items = new java.util.ArrayList<RSBItem>();
		for (int i = 0; i < defs.length; i++) {
			RSBItem item = ItemFactory.newItem();
			item.setAttr("COLUMN_NAME", defs[i].name);
			item.setAttr("DATA_TYPE", "" + defs[i].sqlType);
			item.setAttr("TYPE_NAME", JDBCType.valueOf(defs[i].sqlType).getName());
			item.setAttr("COLUMN_SIZE", "" + defs[i].size);
			item.setAttr("ORDINAL_POSITION", "" + (i + 1));
			items.add(item);
		}
		return new ColumnMetaData(items, context);
	}

	public Hashtable getColumnInfo(int column) {
		return this.rows.get(column - 1);
	}

	private String info(int column, String key) {
		Object v = this.rows.get(column - 1).get(key);
		return v == null ? null : v.toString();
	}

	private int intInfo(int column, String key, int defaultValue) {
		try {
			return Integer.parseInt(info(column, key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean isKeyColumn(int column) {
		return ExpressionUtils.isTrue(info(column, "ISKEY"));
	}

	public int getColumnCount() {
		return this.rows == null ? 0 : this.rows.size();
	}

	public String getColumnName(int column) {
		return info(column, "COLUMN_NAME");
	}

	public String getColumnLabel(int column) {
		return getColumnName(column);
	}

	public int getColumnType(int column) {
		return intInfo(column, "DATA_TYPE", Types.VARCHAR);
	}

	public String getColumnTypeName(int column) {
		String name = info(column, "TYPE_NAME");
		return name != null ? name : JDBCType.valueOf(getColumnType(column)).getName();
	}

	public int getColumnDisplaySize(int column) {
		return intInfo(column, "COLUMN_SIZE", 2000);
	}

	public int getPrecision(int column) {
		return intInfo(column, "NUMERICPRECISION", getColumnDisplaySize(column));
	}

	public int getScale(int column) {
		return intInfo(column, "DECIMAL_DIGITS", 0);
	}

	public String getTableName(int column) {
		String name = info(column, "TABLE_NAME");
		return name == null ? "" : name;
	}

	public String getSchemaName(int column) {
		String name = info(column, "TABLE_SCHEM");
		return name == null ? "" : name;
	}

	public String getCatalogName(int column) {
		String name = info(column, "TABLE_CAT");
		return name == null ? "" : name;
	}

	public int isNullable(int column) {
		return intInfo(column, "NULLABLE", columnNullableUnknown);
	}

	public boolean isReadOnly(int column) {
		return ExpressionUtils.isTrue(info(column, "ISREADONLY"));
	}

	public boolean isWritable(int column) {
		return !isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) {
		return false;
	}

	public boolean isAutoIncrement(int column) {
		return "YES".equalsIgnoreCase(info(column, "IS_AUTOINCREMENT"));
	}

	public boolean isCaseSensitive(int column) {
		return false;
	}

	public boolean isSearchable(int column) {
		return true;
	}

	public boolean isCurrency(int column) {
		return false;
	}

	public boolean isSigned(int column) {
		switch (getColumnType(column)) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public String getColumnClassName(int column) {
		switch (getColumnType(column)) {
		case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
		case Types.BIGINT: return Long.class.getName();
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
		case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
		case Types.DATE: return java.sql.Date.class.getName();
		case Types.TIME: return java.sql.Time.class.getName();
		case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
		default: return String.class.getName();
		}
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
