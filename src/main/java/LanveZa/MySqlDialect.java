/*
 * Gives MySQL-specific answers to the SqlRenderer hooks: the JDBC driver class, column type names,
 * decimal precision and scale limits, backtick identifier quoting and the RENAME TABLE statement.
 * Value conversion and table renaming both rely on the settings object returned by getSettings().
 */
package LanveZa;

class MySqlDialect extends SqlRenderer {

	public static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	public String getDateTimeTypeName() {
		return "datetime";
	}
	
	@Override
	public String getTimeTypeName() {
		return "time";
	}

	@Override
	public String getDoubleTypeName() {
		return "double";
	}

	@Override
	protected int getMaxPrecision() {
		return 65;
	}

	@Override
	protected int getMaxScale() {
		return 30;
	}

	@Override
	public String getBigintTypeName() {
		return "bigint";
	}

	@Override
	public String getIntegerTypeName() {
		return "int";
	}

	@Override
	public String getByteTypeName() {
		return "tinyint";
	}

	@Override
	public String getBooleanTypeName() {
		return "bit";
	}
	
	@Override
	public String getVarcharTypeName(int precision) {
		// Lengths up to 255 become varchar(n), so 100 gives varchar(100); anything larger, such as
		// 300, becomes longtext, which carries no length.
		if (precision > 255) {
			return "longtext";
		} else {
			return "varchar(" + precision + ")";
		}
	}	
	
	@Override
	public String getQuotePattern() {
		// The %s slot takes the identifier, so a table named orders is written as `orders`.
		return "`%s`";
	}
	
	public String convertValue(final String value, final String valueType) throws Exception {
		return ValueConverter.convert(value, valueType, getSettings());
	}
	
	@Override
	public String getRenameTableSql(String oldTableName, String newTableName) {
		return "RENAME TABLE " + getSettings().quote(oldTableName) + " TO " + getSettings().quote(newTableName);
	}

	@Override
	protected SqlRenderer copy() {
		return new MySqlDialect();
	}

	@Override
	public boolean supportsAutoIncrement() {
		return true;
	}

	@Override
	public boolean supportsUnicodeNames() {
		return false;
	}

	@Override
	public boolean supportsBooleanType() {
		return true;
	}
}
