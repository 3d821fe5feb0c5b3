package LanveZa;

/**
 * <p>
 * A simple name/value pair
 * </p>
 */
class NameValuePair {
	/**
	 * Neither field is initialised, so both start as null until assigned.
	 */
	public String name;

	public String value;
}
