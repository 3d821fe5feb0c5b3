package LanveZa;

class SqliteDialect extends SqlRenderer {

	public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";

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
		return 38;
	}

	@Override
	public String getBigintTypeName() {
		return "bigint";
	}

	@Override
	public String getIntegerTypeName() {
		return "integer";
	}

	@Override
	public String getByteTypeName() {
		return "tinyint";
	}

	@Override
	public String getBooleanTypeName() {
		return "boolean";
	}

	@Override
	public String getVarcharTypeName(int precision) {
		return "varchar(" + precision + ")";
	}

	@Override
	public String getQuotePattern() {
		return "\"%s\"";
	}

	@Override
	public String getRenameTableSql(String oldTableName, String newTableName) {
		return "ALTER TABLE " + getSettings().quote(oldTableName) + " RENAME TO " + getSettings().quote(newTableName);
	}

	@Override
	protected SqlRenderer copy() {
		return new SqliteDialect();
	}

	@Override
	public boolean supportsAutoIncrement() {
		return true;
	}

	@Override
	public boolean supportsUnicodeNames() {
		return true;
	}

	@Override
	public boolean supportsBooleanType() {
		return false;
	}
}
