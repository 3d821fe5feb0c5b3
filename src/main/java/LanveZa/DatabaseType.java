package LanveZa;

/** Kind of a local (cache) database; picks the SQL dialect when the driver class is not a known one. */
public enum DatabaseType {
	Generic, Derby, MySQL, Oracle, PostgreSQL, SQLServer
}
