/*
 * Implements a SQL-style DATEADD over three or four positional parameters: date part, signed
 * integer, date, and optional output format. A static alias table maps date-part names and
 * abbreviations to integer codes. format first validates the count and parses the number and date,
 * then looks up the code and switches on it to call one builder add method. Unknown parts raise
 * QueryException, while microsecond and nanosecond are recognised but rejected. Without an output
 * format the builder's toString form is returned.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class dateadd2 extends function implements RSBFormatter {
	/**
	 * These codes are the values stored in datePartCodes and the labels of the switch in format,
	 * so the two must stay in step.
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

	/**
	 * Filled once by the static initializer and only read afterwards. Keys are lower-case, which
	 * is why format lower-cases the part before looking it up.
	 */
	private static Hashtable datePartCodes;

	public dateadd2() {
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
		// "y" means day of year here, not year, and "m" below means month; only "yy" and "yyyy"
		// select YEAR.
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
	}

	public String info() {
		return "<rsb:info title='DATEADD (datepart , number , date [, dateformat])' "
	  	  + "desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'>"
		  + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
		  + "<input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/>"
		  + "<input name='number' desc='The number to be added.' req=true/>"
		  + "<input name='date' desc='The expression of the datetime data type.' />"
		  + "<input name='dateformat' desc='The optional output date format.' />"
		  + "<output desc='The new date.' xs:type='date'/>"
		+ "</rsb:info>";
	}

	@Override
	public String format(String parameters[]) throws RSBException {

		// Only three or four parameters are accepted. The count is checked before any element is
		// read, so indices 1 and 2 exist below.
		if(parameters.length < 3) {
			throw new RSBException(StringUtils.getClassName(this), "You must set at least three parameters.");
		}
		if(parameters.length > 4) {
			throw new RSBException(StringUtils.getClassName(this), "You can set at most four parameters.");
		}

		DateTimeBuilder time;
		int delta = 0;
		String format = null;

		try {
			// The number must be a plain integer. "2.5" or an empty string fails here, and the raw
			// text is echoed in the message.
			delta = Integer.parseInt(parameters[1]);
		} catch(Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "You must provide an integer. Provided: [" + parameters[1] + "].");
		}

		try {
			// No input format is passed, so the date string must be in a form the builder detects
			// itself.
			time = DateTimeBuilder.parse(parameters[2]);
		} catch(Exception e) {
			throw new RSBException(StringUtils.getClassName(this), "The value is not a valid datetime string. Provided: [" + parameters[2] + "].");
		}

		if(parameters.length > 3) {
			format = parameters[3];
		}

		// A null part becomes "", which has no table entry, leaves dateTimeCase at -1 and ends in
		// the default branch.
		String query = parameters[0] == null ? "" : parameters[0].toLowerCase();

        int dateTimeCase = -1;
        if (datePartCodes.containsKey(query)) {
			dateTimeCase =  ((Integer)datePartCodes.get(query)).intValue();
        }

		switch (dateTimeCase) {
			case YEAR:
				time.addYears(delta);
				break;
			case QUARTER:
				// A quarter is three months, so a delta of 2 adds 6 months and -1 subtracts 3.
				time.addMonths(delta * 3);
				break;
			case MONTH:
				time.addMonths(delta);
				break;
			// DAY_OF_YEAR and WEEKDAY, below, both add plain days, giving the same result as DAY.
			case DAY_OF_YEAR:
				time.addDays(delta);
				break;
			case DAY:
				time.addDays(delta);
				break;
			case WEEK:
				// A week is seven days, so a delta of -2 moves the date back 14 days.
				time.addDays(7 * delta);
				break;
			case WEEKDAY:
				time.addDays(delta);
				break;
			case HOUR:
				time.addHours(delta);
				break;
			case MINUTE:
				time.addMinutes(delta);
				break;
			case SECOND:
				time.addSeconds(delta);
				break;
			case MILLISECOND:
				time.addMilliseconds(delta);
				break;
			case MICROSECOND:
				// These two parts are in the alias table, so they reach their own cases and give a
				// specific message rather than the invalid-part error.
				throw new RSBException("dateadd", "Microsecond is not yet supported.");
			case NANOSECOND:
				throw new RSBException("dateadd", "Nanosecond is not yet supported.");
			default:
				// Unknown parts raise QueryException, not RSBException, unlike every other error
				// in this method.
				throw new QueryException("Invalid date part string. [" + query + "].");
		}

		// The builder's default text form is used when no fourth parameter was given.
		if(format == null) {
			return time.toString();
		} else {
			return time.format(format);
		}
    }
}
