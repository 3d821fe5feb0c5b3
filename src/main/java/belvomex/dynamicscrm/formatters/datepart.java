/*
 * Implements a DATEPART-style function that takes a date-part name, a datetime string and an
 * optional first-day-of-week number, and returns the chosen component of that date as a string.
 * The part name is lowercased and looked up in a static alias table that maps each accepted
 * spelling to one integer code, and that code picks a branch of a single switch. Argument count,
 * date parsing and the datefirst range are all checked before the lookup, and each failure raises
 * RSBException with its own message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import java.util.Calendar;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DATEPART function</p>
 **/
public class datepart extends function implements RSBFormatter {

	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		// Static metadata text; format does not read it, so editing it changes only the advertised
		// help, not the behavior.
		return "<rsb:info title='DATEPART(datepart, date [,datefirst])' desc='Returns a character string that represents the specified date part of the specified date.'>" +
			"<ns prefix=" + "SqlDate         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), TZoffset (tz), and ISO_WEEK (isowk,isoww).' req=true/>" +
			"<input name='date' desc='The datetime string.' req=true/>" +
			"<input name='datefirst' desc='The optional datetime string.' />" +
			"<output desc='The string that represents the specified date part of the specified date.'/>" +
			"</rsb:info>";
	}

	/**
	 * Integer codes that the switch in format branches on; they only need to be distinct, and the
	 * alias table stores them boxed as Integer values.
	 */
	private static final int YEAR = 0;
	private static final int QUARTER = 1;
	private static final int MONTH = 2;
	private static final int DAY_OF_YEAR = 3;
	private static final int DAY = 4;
	private static final int WEEK = 5;
	private static final int WEEKDAY = 6;
	private static final int HOUR = 7;
	private static final int MINUTE = 8;
	private static final int SECOND = 9;
	private static final int MILLISECOND = 10;
	private static final int MICROSECOND = 11;
	private static final int NANOSECOND = 12;
	private static final int TIMEZONE_OFFSET = 13;
	private static final int ISO_WEEK = 14;
	
	/**
	 * Raw Hashtable filled once in the static block and only read afterward; a name that is not a
	 * key leaves the part code at -1.
	 */
	private static Hashtable PART_CODES = new Hashtable();
	
	static {
		PART_CODES.put("year", YEAR);
		PART_CODES.put("yy", YEAR);
		PART_CODES.put("yyyy", YEAR);
		PART_CODES.put("quarter", QUARTER);
		PART_CODES.put("qq", QUARTER);
		PART_CODES.put("q", QUARTER);
		PART_CODES.put("month", MONTH);
		PART_CODES.put("mm", MONTH);
		PART_CODES.put("m", MONTH);
		PART_CODES.put("dayofyear", DAY_OF_YEAR);
		PART_CODES.put("dy", DAY_OF_YEAR);
		PART_CODES.put("y", DAY_OF_YEAR);
		PART_CODES.put("day", DAY);
		PART_CODES.put("dd", DAY);
		PART_CODES.put("d", DAY);
		PART_CODES.put("week", WEEK);
		PART_CODES.put("wk", WEEK);
		PART_CODES.put("ww", WEEK);
		PART_CODES.put("weekday", WEEKDAY);
		PART_CODES.put("dw", WEEKDAY);

		PART_CODES.put("hour", HOUR);
		PART_CODES.put("hh", HOUR);
		PART_CODES.put("minute", MINUTE);
		PART_CODES.put("mi", MINUTE);
		PART_CODES.put("n", MINUTE);
		PART_CODES.put("second", SECOND);
		PART_CODES.put("ss", SECOND);
		PART_CODES.put("s", SECOND);
		PART_CODES.put("millisecond", MILLISECOND);
		PART_CODES.put("ms", MILLISECOND);
		PART_CODES.put("microsecond", MICROSECOND);
		PART_CODES.put("mcs", MICROSECOND);
		PART_CODES.put("nanosecond", NANOSECOND);
		PART_CODES.put("ns", NANOSECOND);
		// Keys are all lowercase, so the mixed-case spellings in the info text, such as TZoffset
		// and ISO_WEEK, match only because format lowercases the part name first.
		PART_CODES.put("tzoffset", TIMEZONE_OFFSET);
		PART_CODES.put("tz", TIMEZONE_OFFSET);
		PART_CODES.put("iso_week", ISO_WEEK);
		PART_CODES.put("isowk", ISO_WEEK);
		PART_CODES.put("isoww", ISO_WEEK);
	}
	
	/**
	 * <p>The format function.</p>
	 * @param args The arguments to the function.
	 * @return The string producing by the function.
	 * @throws RSBException When there are some illegal arguments.
	 */
	@Override
	public String format(String[] args) throws RSBException {
		// Two or three arguments are accepted (part, date, optional datefirst); any other array
		// size is rejected before any element is read.
		if (args.length < 2) {
			throw new RSBException(StringUtils.getClassName(this), "You must set at least two parameters.");
		}
		if (args.length > 3) {
			throw new RSBException(StringUtils.getClassName(this), "You can set at most three parameters.");
		}
		
		// Only the part name is checked for null or empty here; the date string is left to
		// DateTimeBuilder.parse, and a null datefirst is handled below.
		if (args[0] == null || args[0].length() <= 0) {
			throw new RSBException(StringUtils.getClassName(this), "The date part cannot be null.");
		}
		String inputDateString = args[1];
		String datefirstString = "";
		String datepartString = args[0].toLowerCase();
		// Default used when the third argument is absent, null or empty; after the conversion
		// below it becomes 1, which is Calendar.SUNDAY.
		int datefirst = 7;
		if (args.length > 2) {
			datefirstString = args[2];
		}
		// Any exception from parsing is turned into one RSBException; the flag moves the throw out
		// of the catch block.
		boolean flag = true;
		DateTimeBuilder inputDate = null;
		try {
			inputDate = DateTimeBuilder.parse(inputDateString);
		} catch (Exception e) {
			flag = false;
		}
		if (!flag) {
			throw new RSBException(StringUtils.getClassName(this), "The value is not a valid datetime string.");
		}
		flag = true;
		try {
			// Integer.parseInt throws on text such as "2.5" or " 3", which lands in the catch; the
			// range check sits in the same try so both failures share one message.
			if (datefirstString != null && datefirstString.length() > 0) {
				datefirst = Integer.parseInt(datefirstString);
			}
			if (datefirst < 1 || datefirst > 7) {
				flag = false;
			}
		} catch (Exception e) {
			flag = false;
		}
		if (!flag) {
			throw new RSBException(StringUtils.getClassName(this), "The datefirst parameter must be an integer from 1 to 7.");
		}
		// Converts 1..7 into Calendar day constants: 7 % 7 + 1 = 1 (Calendar.SUNDAY), 1 % 7 + 1 =
		// 2 (Calendar.MONDAY), 6 gives 7 (Calendar.SATURDAY). WEEK passes this value straight to
		// setFirstDayOfWeek and WEEKDAY compares against it, so it must stay in Calendar
		// numbering.
		datefirst = datefirst % 7 + 1;

		// Starts at -1, which matches no case, so an unknown part name falls to the default branch
		// and gets IllegalArgumentException, not RSBException.
		Integer partCode = -1;
		if (PART_CODES.containsKey(datepartString)) {
			partCode = (Integer) PART_CODES.get(datepartString);
		}
		switch (partCode.intValue()) {
			case YEAR:
				return "" + inputDate.getYear();
			case QUARTER:
				// Integer division groups months 1..12 into quarters: month 8 gives 7 / 3 + 1 = 3.
				// The month is taken as 1-based, as the minus one in the Calendar set call also
				// assumes.
				return "" + ((inputDate.getMonth() - 1) / 3 + 1);
			case MONTH:
				return "" + inputDate.getMonth();
			case DAY_OF_YEAR:
				return "" + inputDate.getDayOfYear();
			case DAY:
				return "" + inputDate.getDay();
			case WEEKDAY:
				// The day of week is shifted up by one and then rotated so that the converted
				// datefirst maps to 1. With converted datefirst 2 and wd = 1, wd < 2 gives 1 - 2 +
				// 8 = 7; with wd = 3 it gives 3 - 2 + 1 = 2.
				int wd = inputDate.getDayOfWeek() + 1;
				if (wd >= datefirst) {
					return "" + (wd - datefirst + 1);
				} else {
					return "" + (wd - datefirst + 8);
				}
			case HOUR:
				return "" + inputDate.getHour();
			case MINUTE:
				return "" + inputDate.getMinute();
			case SECOND:
				return "" + inputDate.getSecond();
			case MILLISECOND:
				return "" + inputDate.getMillisecond();
			case MICROSECOND:
				// These two parts are rendered through DateTimeBuilder.format patterns rather than
				// a numeric getter, so their text depends on how that library expands the
				// patterns.
				return inputDate.format("ffffff");
			case NANOSECOND:
				return inputDate.format("fffffff00");
			case TIMEZONE_OFFSET:
				// Accepted as a part name but always rejected with RSBException, unlike unknown
				// names, which reach the default branch.
				throw new RSBException(StringUtils.getClassName(this), "TZoffset is not yet supported.");
			case WEEK: case ISO_WEEK:
				// Calendar.getInstance uses the default time zone and locale. For WEEK the locale
				// still supplies the minimal days in the first week, while ISO_WEEK sets both
				// Monday as the first day and 4 minimal days, the ISO 8601 week rule.
				Calendar calendar = Calendar.getInstance();
				if (partCode.intValue() == ISO_WEEK) {
					calendar.setFirstDayOfWeek(Calendar.MONDAY);
					calendar.setMinimalDaysInFirstWeek(4);
				} else {
					calendar.setFirstDayOfWeek(datefirst);
				}
				// clear() resets every field, including the time of day, so only the year, month
				// and day set next decide the week; the first-day and minimal-days settings are
				// not fields and survive it.
				calendar.clear();
				// Calendar months are 0-based, hence getMonth() - 1.
				calendar.set(inputDate.getYear(), inputDate.getMonth() - 1, inputDate.getDay());
				return "" + calendar.get(Calendar.WEEK_OF_YEAR);
			default:
				throw new IllegalArgumentException("Invalid date part string.");
		}
	}

}
