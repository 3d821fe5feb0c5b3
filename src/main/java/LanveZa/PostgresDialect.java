package LanveZa;

class PostgresDialect extends AnsiDialect {

	public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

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
		return 1000;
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
	protected SqlRenderer copy() {
		return new PostgresDialect();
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
