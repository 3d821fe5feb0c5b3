package LanveZa;

/** A query run as is on a local database: the system catalog (asys_* tables). */
public class LocalQuery
{
	public String tableName;
	public String sql;

	public LocalQuery(String tableName, String sql)
	{
		this.tableName = tableName;
		this.sql = sql;
	}
}
