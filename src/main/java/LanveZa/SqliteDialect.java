package LanveZa;

class SqliteDialect extends AnsiDialect {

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
	public String getByteTypeName() {
		return "tinyint";
	}

	@Override
	protected SqlRenderer copy() {
		return new SqliteDialect();
	}
}
