package LanveZa;

class SqlServerDialect extends AnsiDialect {

	public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	public String getDateTimeTypeName() {
		return "datetime2";
	}

	@Override
	public String getDoubleTypeName() {
		return "float";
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
		if (precision > 4000) {
			return "nvarchar(max)";
		} else {
			return "nvarchar(" + precision + ")";
		}
	}

	@Override
	public String getQuotePattern() {
		return "[%s]";
	}

	@Override
	public String getRenameTableSql(String oldTableName, String newTableName) {
		return "EXEC sp_rename '" + oldTableName.replace("'", "''") + "', '" + newTableName.replace("'", "''") + "'";
	}

	@Override
	public boolean supportsUnicodeNames() {
		return true;
	}

	@Override
	protected SqlRenderer copy() {
		return new SqlServerDialect();
	}
}
