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
	public String getBigIntTypeName() {
		return "bigint";
	}

	@Override
	public String getIntTypeName() {
		return "int";
	}

	@Override
	public String getTinyIntTypeName() {
		return "tinyint";
	}

	@Override
	public String getBitTypeName() {
		return "bit";
	}
	
	@Override
	public String getVarcharTypeName(int precision) {
		if (precision > 255) {
			return "longtext";
		} else {
			return "varchar(" + precision + ")";
		}
	}	
	
	@Override
	public String getQuotePattern() {
		return "`%s`";
	}
	
	@Override
	public String convertValue(final String value, final String valueType) throws Exception {
		return ValueConverter.convert(value, valueType, getSettings());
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
