package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DAYOFWEEK function</p>
 **/
public class dayofweek extends SingleValueNotNullFormatter implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([inputformat])]' desc='Returns the day of week for the date represented by attribute value.'>" +
			"<ns prefix=" + "'Date'           " + "name=" + "http://www.vendor.example/formatters/date" + " />" +
			"<input name='inputformat' desc='The input format specifier. Default is autodetected.'>" +
			"<output desc='The day of the week.' />" +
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
			if (args != null && args.length > 0) {
				inputformat = args[0];
			}
			// The code reads getDayOfWeek() as 0 for Sunday and 1 for Monday. Subtracting 1 makes
			// Monday 0, and Sunday's -1 is moved to 6.
			int dayofweek = StringUtils.parseObjectOr(arg, DateTimeBuilder.now(), inputformat).getDayOfWeek() - 1;
			if (dayofweek < 0) dayofweek = 6;
			switch (dayofweek) {
				case 0:
					return "Monday";
				case 1:
					return "Tuesday";
				case 2:
					return "Wednesday";
				case 3:
					return "Thursday";
				case 4:
					return "Friday";
				case 5:
					return "Saturday";
				case 6:
					return "Sunday";
				default:
					// Reached only for values outside 0..6.
					throw new RSBException(StringUtils.getClassName(this), "Unknown day of week.");
			}
		} catch (Exception ex) {
			// This also catches the RSBException from the default branch, which is wrapped again
			// with its message.
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(ex));
		}
	}

}
