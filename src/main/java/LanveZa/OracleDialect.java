package LanveZa;

class OracleDialect extends SqlRenderer {

	public static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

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
		return "timestamp";
	}

	@Override
	public String getDoubleTypeName() {
		return "binary_double";
	}

	@Override
	protected int getMaxPrecision() {
		return 38;
	}

	@Override
	public String getBigintTypeName() {
		return "number(19)";
	}

	@Override
	public String getIntegerTypeName() {
		return "number(10)";
	}

	@Override
	public String getByteTypeName() {
		return "number(3)";
	}

	@Override
	public String getBooleanTypeName() {
		return "number(1)";
	}

	@Override
	public String getVarcharTypeName(int precision) {
		if (precision > 4000) {
			return "clob";
		} else {
			return "varchar2(" + precision + ")";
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
		return new OracleDialect();
	}

	@Override
	public boolean supportsAutoIncrement() {
		return false;
	}

	@Override
	public boolean supportsUnicodeNames() {
		return true;
	}

	@Override
	public boolean supportsBooleanType() {
		return false;
	}

	@Override
	public boolean storesUpperCase() {
		return true;
	}

	@Override
	public String getParamPrefix() {
		return ":";
	}
}
