package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DIREXISTS function</p>
 **/
public class direxists extends SingleValueNotNullFormatter implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>" +
			"<ns prefix='Path'           " + "name=" + "http://www.vendor.example/formatters/path" + " />" +
			"<input name='ifexist' desc='The value returned if directory exists.' default= 'true' />" +
			"<input name='ifnotexist' desc='The value returned if directory does not exists.' default= 'false' />" +
			"<output desc='The string true/false or ifexist/ifnotexist as described.'/>" +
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
		// A null or short args array falls back to "true" and "false".
		String ifexist = args != null && args.length > 0 ? args[0] : "true";
		String ifnotexist = args != null && args.length > 1 ? args[1] : "false";
		// A null or empty path returns ifnotexist before any file system check. An existing
		// regular file also returns ifnotexist.
		if (!StringUtils.isEmpty(arg) && StringUtils.fileExists(arg) && StringUtils.isDirectory(arg))
			return ifexist;
		return ifnotexist;
	}
}
