package LanveZa;

/**
 * A statement parameter: its name ("@name", or the 1-based position for "?"), value and type name.
 */
public class OptionEntry
{
	public String name;
	public Object value;
	public String dataType = "string";

	public OptionEntry(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
}
