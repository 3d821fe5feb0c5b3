package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DAYOFYEAR function</p>
 **/
public class dayofyear extends SingleValueNotNullFormatter implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([inputformat])]' desc='Returns the day of year for the date represented by the attribute value expressed as a value between 1 and 366.'>" +
			"<ns prefix=" + "'Date'           " + "name=" + "http://www.vendor.example/formatters/date" + " />" +
			"<input name='inputformat' desc='The input format specifier. Default is autodetected.'>" +
			"<output desc='The number representation of the day of the year.' />" +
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
		try {
			String inputformat = null;
			// The optional first argument is the input format. When it is null, the format is left
			// to autodetection.
			if (args != null && args.length > 0) {
				inputformat = args[0];
			}
			// DateTimeBuilder.now() is passed to parseObjectOr as the alternative value.
			return StringUtils.intToString(StringUtils.parseObjectOr(arg, DateTimeBuilder.now(), inputformat).getDayOfYear());
		} catch (Exception ex) {
			// Any failure, including a bad input format, is rethrown as RSBException carrying the
			// original message.
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(ex));
		}
	}
}
