package LanveZa;

class OdbcDialect extends AnsiDialect {

	public static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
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
	public String getBooleanTypeName() {
		return "smallint";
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
}
