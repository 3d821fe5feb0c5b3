/*
 * Builds a datetime string from seven integer arguments, year through milliseconds, each parsed on
 * its own so that a bad value raises an RSBException naming that field. All seven values go
 * straight into a DateTimeBuilder, whose output uses the pattern "yyyy-MM-dd HH:mm:ss.fff". Unlike
 * the eight-argument variant, this class does no padding or truncation of the fraction itself.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DATETIMEFROMPARTS function</p>
 **/
public class datetimefromparts  extends function implements RSBFormatter {

	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='DATETIMEFROMPARTS(year, month, day, hour, minute, seconds, milliseconds)' desc='Returns the datetime value for the specified year, month, and day.'>" +
			"<ns prefix=" + "SqlDate         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='year' desc='The integer expression specifying the year.' req=true/>" +
			"<input name='month' desc='The integer expression specifying the month.' req=true/>" +
			"<input name='day' desc='The integer expression specifying the day.' req=true/>" +
			"<input name='hour' desc='The integer expression specifying the hour.' req=true/>" +
			"<input name='minute' desc='The integer expression specifying the minute.' req=true/>" +
			"<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" +
			"<input name='milliseconds' desc='The integer expression specifying the milliseconds.' req=true/>" +
			"<output desc='The datetime value for the specified date and time.' xs:type='datetime'/>" +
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
		// Exactly seven arguments are required; any other count is rejected before parsing.
		if (args.length != 7) {
			throw new RSBException(StringUtils.getClassName(this), "You must set seven parameters.");
		}
		int year = 0;
		try {
			// Null, empty, decimal or out-of-int-range text makes Integer.parseInt throw, and the
			// value is reported as an invalid year; the same pattern repeats for each field below.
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
		int milliseconds = 0;
		try {
			// The parsed int is handed to the builder unchanged, with no range check in this
			// class.
			milliseconds = Integer.parseInt(args[6]);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "Milliseconds is not a valid value.");
		}
		// Here the milliseconds are part of the builder rather than a string suffix, so the
		// fraction text comes from the builder's "fff" pattern.
		return new DateTimeBuilder(year, month, day, hour, minute, seconds, milliseconds).format("yyyy-MM-dd HH:mm:ss.fff");
	}

}
