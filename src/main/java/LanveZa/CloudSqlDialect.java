package LanveZa;

/** Google Cloud SQL: MySQL behind the App Engine driver. */
class CloudSqlDialect extends MySqlDialect {

	public static final String DRIVER_CLASS_NAME = "com.google.cloud.sql.Driver";

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected SqlRenderer copy() {
		return new CloudSqlDialect();
	}
}
