package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DAY function</p>
 **/
public class day2 extends function implements RSBFormatter {
	/**
	 * One instance is shared by all calls. The day.format code shown uses only locals.
	 */
	private static final day dayFormatter = new day();
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='DAY(date)' desc='Returns the integer that specifies the day component of the specified date.'>" +
			"<ns prefix=" + "SqlDate         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='date' desc='The datetime string that specifies the date.' req=true/>" +
			"<output desc='The integer that specifies the day of the specified date.' xs:type='int'/>" +
			"</rsb:info>";
	}

	/**
	 * <p>The format function.</p>
	 * @param args The arguments to the function.
	 * @return The string producing by the function.
	 * @throws RSBException When there are some illegal arguments.
	 */
	@Override
	public String format(String[] args) throws RSBException {
		// Exactly one argument is required. The error source is the fixed name "DAY".
		if (args.length != 1) {
			throw new RSBException("DAY", "You must set one parameter.");
		}
		// No input format is passed, so the date format is autodetected.
		return dayFormatter.format(args[0], new String[]{});
	}
}
