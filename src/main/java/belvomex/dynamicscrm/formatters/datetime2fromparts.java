/*
 * Builds a datetime string from eight integer arguments. Year through seconds go to
 * DateTimeBuilder and are rendered as "yyyy-MM-dd HH:mm:ss", and the fractions value is then
 * appended after a dot, padded or cut to the requested precision. Each argument is parsed on its
 * own, so a bad value produces an RSBException that names that field.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DATETIME2FROMPARTS function</p>
 **/
public class datetime2fromparts  extends function implements RSBFormatter {

	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='DATETIME2FROMPARTS(year, month, day, hour, minute, seconds, fractions, precision)' desc='Returns the datetime value for the specified year, month, and day.'>" +
			"<ns prefix=" + "SqlDate         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='year' desc='The integer expression specifying the year.' req=true/>" +
			"<input name='month' desc='The integer expression specifying the month.' req=true/>" +
			"<input name='day' desc='The integer expression specifying the day.' req=true/>" +
			"<input name='hour' desc='The integer expression specifying the hour.' req=true/>" +
			"<input name='minute' desc='The integer expression specifying the minute.' req=true/>" +
			"<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" +
			"<input name='fractions' desc='The integer expression specifying the fractions of the second.' req=true/>" +
			"<input name='precision' desc='The integer expression specifying the precision of the fraction.' req=true/>" +
			"<output desc='The datetime value for the specified date and time and with the specified precision.' xs:type='datetime'/>" +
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
		// Exactly eight arguments are required; the count is checked before any element is parsed.
		if (args.length != 8) {
			throw new RSBException(StringUtils.getClassName(this), "You must set eight parameters.");
		}
		int year = 0;
		try {
			// Integer.parseInt throws on null, empty or non-integer text, so each such value gets
			// its field's own RSBException; no range check is made here.
			year = Integer.parseInt(args[0]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Year is not a valid value.");
		}
		int month = 0;
		try {
			month = Integer.parseInt(args[1]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Month is not a valid value.");
		}
		int day = 0;
		try {
			day = Integer.parseInt(args[2]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Day is not a valid value.");
		}
		int hour = 0;
		try {
			hour = Integer.parseInt(args[3]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Hour is not a valid value.");
		}
		int minute = 0;
		try {
			minute = Integer.parseInt(args[4]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Minute is not a valid value.");
		}
		int seconds = 0;
		try {
			seconds = Integer.parseInt(args[5]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Seconds is not a valid value.");
		}
		int fractions = 0;
		try {
			fractions = Integer.parseInt(args[6]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Fractions is not a valid value.");
		}
		int precision = 0;
		try {
			precision = Integer.parseInt(args[7]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Precision is not a valid value.");
		}
		// Fractions and precision never reach the builder; they only shape the suffix added below.
		String retval = new DateTimeBuilder(year, month, day, hour, minute, seconds).format("yyyy-MM-dd HH:mm:ss");
		String fract = "" + fractions;
		// A precision larger than the digit count left-pads with zeros: fractions 5 with precision
		// 3 gives "005", so the result ends in ".005".
		if (precision > fract.length()) {
			for (int i = precision - fract.length(); i > 0; i--) {
				fract = "0" + fract;
			}
		} else if (precision <= 0) {
			// A precision of zero or less drops the fraction, and with it the dot.
			fract = "";
		} else {
			// Otherwise the leading digits are kept, not rounded: fractions 12345 with precision 3
			// gives "123", and a precision equal to the length keeps every digit.
			fract = fract.substring(0, precision);
		}
		if (fract.length() > 0) retval = retval + "." + fract;
		return retval;
	}

}
