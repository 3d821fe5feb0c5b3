package LanveZa;

/**
 * An option that can be known by several names.
 */
public interface OptionSource
{
	/**
	 * Returns the names of this option.
	 */
	public String[] names();

	/**
	 * Returns true if this option is required.
	 */
	public boolean isRequired();
}
