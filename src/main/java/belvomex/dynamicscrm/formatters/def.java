package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DEF function</p>
 **/
public class def extends SingleValueFormatter implements RSBFormatter {

	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>" +
			"<ns prefix=" + "String         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='notexists'    desc='The value to return if the attribute value does not exist.' default=''/>" +
			"<input name='exists' desc='The value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>" +
			"<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>" +
			"</rsb:info>";
	}

	/**
	 * <p>The format function.</p>
	 * @param arg The value to format.
	 * @param args The arguments to the formatter.
	 * @return The string producing by the formatter.
	 * @throws RSBException When there are some illegal arguments.
	 */
	@Override
	public String format(String arg, String[] args) throws RSBException {
		// args must be non-null. Any non-null value counts as existing, including "". With a
		// value, args[1] is returned if given, otherwise the value itself.
		String exists = (args.length < 2 ? arg : args[1]);
		if (arg == null) {
			// With no value, args[0] is returned, or "" if there are no arguments. For example,
			// def(null, ["a", "b"]) gives "a".
			arg = (args.length < 1 ? "" : args[0]);
			exists = arg;
		}
		return exists;
	}
	
}
