package LanveZa;

/** ANSI SQL (as ODBC) for a driver of no known kind; the driver class is the one it was given. */
class DefaultDialect extends OdbcDialect {

	@Override
	public String getDriverClassName() {
		return getDriverName();
	}

	@Override
	protected SqlRenderer copy() {
		return new DefaultDialect();
	}
}
