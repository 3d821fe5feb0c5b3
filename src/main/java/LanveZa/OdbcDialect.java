package LanveZa;

class OdbcDialect extends SqlRenderer {

	public static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	public String getDateTimeTypeName() {
		return "timestamp";
	}

	@Override
	public String getTimeTypeName() {
		return "time";
	}

	@Override
	public String getDoubleTypeName() {
		return "double precision";
	}

	@Override
	protected int getMaxPrecision() {
		return 28;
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
		return "smallint";
	}

	@Override
	public String getBooleanTypeName() {
		return "smallint";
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
		return new OdbcDialect();
	}

	@Override
	public boolean supportsAutoIncrement() {
		return false;
	}

	@Override
	public boolean supportsUnicodeNames() {
		return false;
	}

	@Override
	public boolean supportsBooleanType() {
		return false;
	}
}
