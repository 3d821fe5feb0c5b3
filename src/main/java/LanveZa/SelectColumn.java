package LanveZa;

/**
 * A column of CREATE TABLE: name, SQL type and size, key, nullability, default, auto-increment.
 */
public class SelectColumn extends QueryExpr
{
	public String columnName;
	public String dataType;
	public int columnSize = -1;
	public int scale = -1;
	public boolean isKey = false;
	public boolean isNullable = true;
	public String columnDefault = "";
	public boolean autoIncrement = false;

	public SelectColumn(String columnName, String dataType)
	{
		super(columnName);
		this.columnName = columnName;
		this.dataType = dataType;
	}

	/** The script type of the SQL type: string, int, long, double, decimal, boolean, datetime, date, time. */
	public String getRsbDataType()
	{
		String t = dataType.toLowerCase();
		if (t.equals("int") || t.equals("integer") || t.equals("smallint") || t.equals("tinyint")) return "int";
		if (t.equals("bigint") || t.equals("long")) return "long";
		if (t.equals("float") || t.equals("double") || t.equals("real")) return "double";
		if (t.equals("decimal") || t.equals("numeric") || t.equals("money")) return "decimal";
		if (t.equals("bit") || t.equals("bool") || t.equals("boolean")) return "boolean";
		if (t.equals("datetime") || t.equals("timestamp")) return "datetime";
		if (t.equals("date") || t.equals("time")) return t;
		return "string";
	}
}
