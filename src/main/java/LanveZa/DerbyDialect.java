package LanveZa;

class DerbyDialect extends AnsiDialect {

	public static final String DRIVER_CLASS_NAME = "org.apache.derby.jdbc.EmbeddedDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected int getMaxPrecision() {
		return 31;
	}

	@Override
	public String getVarcharTypeName(int precision) {
		if (precision > 32672) {
			return "clob";
		} else {
			return "varchar(" + precision + ")";
		}
	}

	@Override
	public String getRenameTableSql(String oldTableName, String newTableName) {
		return "RENAME TABLE " + getSettings().quote(oldTableName) + " TO " + getSettings().quote(newTableName);
	}

	@Override
	protected SqlRenderer copy() {
		return new DerbyDialect();
	}

	@Override
	public boolean supportsBooleanType() {
		return true;
	}

	@Override
	public boolean storesUpperCase() {
		return true;
	}
}
