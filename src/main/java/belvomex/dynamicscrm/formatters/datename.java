/*
 * Implements a SQL-style DATENAME taking exactly two parameters: date part and date. The part name
 * is looked up in a static alias table that also includes tzoffset, and the date is parsed by the
 * builder without a format. A switch on the part code returns either a number from the builder's
 * getters, a builder-formatted text, or a week number from java.util.Calendar. TZoffset is
 * recognised but rejected, and unknown parts raise QueryException.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.util.Calendar;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class datename extends function implements RSBFormatter {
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
	/**
	 * The one code not found in the DATEADD and DATEDIFF tables, reached through "tzoffset" or
	 * "tz".
	 */
	private static final int TZOFFSET = 13;

	/**
	 * Filled once by the static block and read-only afterwards. Keys are lower-case, matching the
	 * lower-cased lookup in format.
	 */
	private static Hashtable datePartCodes;

	public datename() {
	}

	static {
		datePartCodes = new Hashtable();
		datePartCodes.put("year", new Integer(YEAR));
		datePartCodes.put("yy", new Integer(YEAR));
		datePartCodes.put("yyyy", new Integer(YEAR));

		datePartCodes.put("quarter", new Integer(QUARTER));
		datePartCodes.put("qq", new Integer(QUARTER));
		datePartCodes.put("q", new Integer(QUARTER));

		datePartCodes.put("month", new Integer(MONTH));
		datePartCodes.put("mm", new Integer(MONTH));
		datePartCodes.put("m", new Integer(MONTH));

		datePartCodes.put("dayofyear", new Integer(DAY_OF_YEAR));
		datePartCodes.put("dy", new Integer(DAY_OF_YEAR));
		datePartCodes.put("y", new Integer(DAY_OF_YEAR));

		datePartCodes.put("day", new Integer(DAY));
		datePartCodes.put("dd", new Integer(DAY));
		datePartCodes.put("d", new Integer(DAY));

		datePartCodes.put("week", new Integer(WEEK));
		datePartCodes.put("wk", new Integer(WEEK));
		datePartCodes.put("ww", new Integer(WEEK));

		datePartCodes.put("weekday", new Integer(WEEKDAY));
		datePartCodes.put("dw", new Integer(WEEKDAY));

		datePartCodes.put("hour", new Integer(HOUR));
		datePartCodes.put("hh", new Integer(HOUR));

		datePartCodes.put("minute", new Integer(MINUTE));
		datePartCodes.put("mi", new Integer(MINUTE));
		datePartCodes.put("n", new Integer(MINUTE));

		datePartCodes.put("second", new Integer(SECOND));
		datePartCodes.put("ss", new Integer(SECOND));
		datePartCodes.put("s", new Integer(SECOND));

		datePartCodes.put("millisecond", new Integer(MILLISECOND));
		datePartCodes.put("ms", new Integer(MILLISECOND));

		datePartCodes.put("microsecond", new Integer(MICROSECOND));
		datePartCodes.put("mcs", new Integer(MICROSECOND));

		datePartCodes.put("nanosecond", new Integer(NANOSECOND));
		datePartCodes.put("ns", new Integer(NANOSECOND));

		datePartCodes.put("tzoffset", new Integer(TZOFFSET));
		datePartCodes.put("tz", new Integer(TZOFFSET));
	}

	public String info() {
		return "<rsb:info title='DATENAME(datepart , date)' "
	  	+ "desc='Returns the character string that represents the specified date part of the specified date.'>"
		+ "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
		+ "<input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), and TZoffset (tz).' req='true'/>"
		+ "<input name='date' desc='The datetime expression.' req='true'/>"
		+ "<output desc='The string that represents the specified date part of the specified date.' />"
		+ "</rsb:info>";
	}

	@Override
	public String format(String parameters[]) throws RSBException {

		if(parameters.length != 2) {
			throw new RSBException(StringUtils.getClassName(this), "You must set two parameters.");
		}

		DateTimeBuilder time;

        // A null or empty part is rejected before the date is parsed, instead of being mapped to
        // "" and failing later.
        if (parameters[0] == null || (parameters[0].length() <= 0)) {
			throw new RSBException(StringUtils.getClassName(this), "The date part cannot be null.");
		}

		String value = parameters[1];

		try {
			time = DateTimeBuilder.parse(value);
		} catch(Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "The value is not a valid datetime string.");
		}

        int dateTimeCase = -1;
        // The part is lower-cased for both the key check and the get, so "YYYY" matches "yyyy".
        if (datePartCodes.containsKey(parameters[0].toLowerCase())) {
			dateTimeCase =  ((Integer)datePartCodes.get(parameters[0].toLowerCase())).intValue();
        }

		switch (dateTimeCase) {
			case YEAR:
				return "" + time.getYear();
			case QUARTER:
				// Months 1 to 3 give quarter 1. For May, (5 - 1) / 3 + 1 = 1 + 1 = 2.
				return "" + ((time.getMonth() - 1) / 3 + 1);
			case MONTH:
				// Month and weekday return text from builder format patterns, while the numeric
				// parts return getter values.
				return time.format("MMMM");
			case DAY_OF_YEAR:
				return "" + time.getDayOfYear();
			case DAY:
				return "" + time.getDay();
			case WEEK:
				// Calendar.getInstance uses the default locale and time zone. The first day of the
				// week is then forced to Sunday.
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek(Calendar.SUNDAY);
				// Clearing first means only the year, month and day set below affect the week
				// calculation. The month is reduced by one because Calendar months start at 0.
				calendar.clear();
				calendar.set(time.getYear(), time.getMonth() - 1, time.getDay());
				// WEEK_OF_YEAR still depends on the locale's minimal days in the first week, which
				// is not set here.
				return "" + calendar.get(Calendar.WEEK_OF_YEAR);
			case WEEKDAY:
				return time.format("dddd");
			case HOUR:
				return "" + time.getHour();
			case MINUTE:
				return "" + time.getMinute();
			case SECOND:
				return "" + time.getSecond();
			case MILLISECOND:
				return "" + time.getMillisecond();
			case MICROSECOND:
				// Both finer parts come from the builder's fraction-of-second format patterns, not
				// from the millisecond getter.
				return time.format("ffffff");
			case NANOSECOND:
				return time.format("fffffff00");
			case TZOFFSET:
				throw new RSBException(StringUtils.getClassName(this), "TZoffset is not yet supported.");
		}

		// Reached only when no table entry matched, since every code in the table has a case that
		// returns or throws.
		throw new QueryException("Invalid date part string.");
    }
}
