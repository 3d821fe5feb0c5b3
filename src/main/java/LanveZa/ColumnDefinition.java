package LanveZa;

/** A fixed result column: name, display size and java.sql.Types code. */
public class ColumnDefinition {
	public String name;
	public int size;
	public int sqlType;

	public ColumnDefinition(String name, int size, int sqlType) {
		this.name = name;
		this.size = size;
		this.sqlType = sqlType;
	}
}
