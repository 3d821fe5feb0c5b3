package LanveZa;

class PostgresDialect extends SqlRenderer {

	public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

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
		return 1000;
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
		return "boolean";
	}

	@Override
	public String getVarcharTypeName(int precision) {
		if (precision > 10485760) {
			return "text";
		} else {
			return "varchar(" + precision + ")";
		}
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
		return new PostgresDialect();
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
		return true;
	}

	@Override
	public boolean storesLowerCase() {
		return true;
	}
}
