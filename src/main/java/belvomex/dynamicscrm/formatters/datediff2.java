/*
 * Implements a SQL-style DATEDIFF taking exactly three parameters: date part, start date and end
 * date. Both dates are parsed by the builder without a format, and each failure is reported with
 * the offending text. The date part is looked up in a static alias table of integer codes. Only
 * day, hour, minute, second and millisecond yield a result, computed by the end date's difference
 * from the start date. Other known parts raise RSBException, and unknown ones raise
 * QueryException.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class datediff2  extends function implements RSBFormatter {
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
	 * Holds the same aliases and codes as the DATEADD table, filled once in the static block and
	 * read-only afterwards. Several keys, such as "m" and "y", map to parts this class rejects.
	 */
	private static Hashtable datePartCodes;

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
	}

	public datediff2() {
	}

	public String info() {
		return "<rsb:info title='DATEDIFF ( datepart , startdate , enddate )' "
		  + "desc='Returns the difference (a signed integer) of the specified time interval between the specified start date and end date.'>"
		  + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
		  + "<input name='datepart' desc='The part of the date that is the time interval of the difference between the start date and end date. The valid values and abbreviations are day (dd, d), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/>"
		  + "<input name='startdate' desc='The datetime expression of the start date.' req=true/>"
		  + "<input name='enddate' desc='The datetime expression of the end date.' req=true/>"
		  + "<output desc='The difference (integer).' xs:type='int'/>"
		+ "</rsb:info>";
	}
	@Override
	public String format(String[] parameters) throws RSBException {
		// The count is checked before any index is read, so parameters[0] to parameters[2] exist
		// below.
		if (parameters.length != 3)
		{
		  throw new RSBException(StringUtils.getClassName(this), "You must set three parameters.");
		}
		DateTimeBuilder startDate;
		try
		{
		  // The start date is parsed before the end date, so when both are invalid the error names
		  // the start date's text.
		  startDate = DateTimeBuilder.parse(parameters[1]);
		}
		catch (Exception e)
		{
		  throw new RSBException(StringUtils.getClassName(this), "The value is not a valid datetime. Provided: [" + parameters[1] + "].");
		}
		DateTimeBuilder endDate;
		try
		{
		  endDate = DateTimeBuilder.parse(parameters[2]); 
		}
		catch (Exception e)
		{
		  throw new RSBException(StringUtils.getClassName(this), "The value is not a valid datetime. Provided: [" + parameters[2] + "].");
		}
		// Null becomes "", which has no table entry and ends at the QueryException after the
		// switch.
		String datePart = parameters[0] == null ? "" : parameters[0].toLowerCase();
	
		int i = -1;
		if (datePartCodes.containsKey(datePart))
		{
		  i = ((Integer)datePartCodes.get(datePart)).intValue();
		}
		// difference units: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond
		switch (i)
		{
		// Parts that map to a known code but have no supported difference unit throw here. The
		// message names datediff rather than the runtime class name.
		case YEAR: 
		  throw new RSBException("datediff", "Year is not yet supported.");
		case QUARTER: 
		  throw new RSBException("datediff", "Quarter is not yet supported.");
		case MONTH: 
		  throw new RSBException("datediff", "Month is not yet supported.");
		case DAY_OF_YEAR: 
		  throw new RSBException("datediff", "Dayofyear is not yet supported.");
		case DAY: 
		  // The end date is the receiver and the start date the argument. The numeric result is
		  // turned into text by string concatenation.
		  return "" + endDate.difference(startDate, 0);
		case WEEK: 
		  throw new RSBException("datediff", "Week is not yet supported.");
		case WEEKDAY: 
		  throw new RSBException("datediff", "Weekday is not yet supported.");
		case HOUR: 
		  return "" + endDate.difference(startDate, 1);
		case MINUTE: 
		  return "" + endDate.difference(startDate, 2);
		case SECOND: 
		  return "" + endDate.difference(startDate, 3);
		case MILLISECOND: 
		  return "" + endDate.difference(startDate, 4);
		case MICROSECOND: 
		  throw new RSBException("datediff", "Microsecond is not yet supported.");
		case NANOSECOND: 
		  throw new RSBException("datediff", "Nanosecond is not yet supported.");
		}
		// Reached only when i is still -1, since every code in the table has a case that returns
		// or throws.
		throw new QueryException("Invalid date part string. [" + datePart + "].");
		  
	}
}
