package LanveZa;

class OracleDialect extends AnsiDialect {

	public static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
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
	protected SqlRenderer copy() {
		return new OracleDialect();
	}

	@Override
	public boolean supportsAutoIncrement() {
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
