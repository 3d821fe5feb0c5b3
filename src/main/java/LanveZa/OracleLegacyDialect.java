package LanveZa;

/** Oracle through the old oracle.jdbc.driver package name. */
class OracleLegacyDialect extends OracleDialect {

	public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected SqlRenderer copy() {
		return new OracleLegacyDialect();
	}
}
