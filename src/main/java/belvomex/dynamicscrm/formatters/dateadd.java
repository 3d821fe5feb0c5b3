/*
 * Adds a signed count of one time unit to a date value and returns the result as a formatted
 * string. The value is parsed with an optional input format. The current time is passed as the
 * alternative when parsing. The unit name is matched without regard to case and selects one
 * builder add call. Any failure, including an unknown unit, surfaces as an RSBException carrying
 * the class name.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the specified date.
 */
public class dateadd extends SingleValueNotNullFormatter implements RSBFormatter {

	/**
	 * Builds the descriptor markup from fixed text plus the runtime class name. The interval,
	 * value and format arguments it lists are the same four that format reads by position.
	 */
	public String info() {
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils.getClassName(this)).append("([interval][, value][, outputformat][, inputformat])]' ")
			.append("desc='Returns a string value of the datetime that results from adding the specified number interval (a signed integer) to the specified date part of the date.'>")
			.append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
			.append("<input name='interval' desc='The interval you want to add.  Specify Year, Month, Day, Hour, Minute, second, millisecond.' default='Minute' values='Year,Month,Day,Hour,Minute,Second,Millisecond'/>")
			.append("<input name='value' desc='The number of intervals you want to add. Can either be positive for dates in the future or negative for dates in the past.' default='1'/>")
			.append("<input name='outputformat' desc='The output format specifier. Valid specifiers include d(short date pattern), D(long date pattern), f(long date/short time pattern), ")
			.append("F(long date/time pattern), g(general short date/time pattern), G(general short date/long time pattern), r or R(RFC1123 pattern), s(sortable date/time pattern),")
			.append(" t(short time pattern), T(long time pattern), file(windows file time), 'MM/dd/yy', etc.' />")
			.append("<input name='inputformat' desc='The input format specifier. Default is autodetected.'>")
			.append("<output desc='String representation of the modified date and time.'/>")
			.append("</rsb:info>").toString();
	}
	
	@Override
	public String format(String value, String[] parameters) throws RSBException {
		// Every exception raised below, including the unknown-interval one, reaches the catch at
		// the end and is rethrown with the original message.
		try { 
			//defaults:
			String interval = "Minute";
			int value1 = 1;
			String outputFormat = null;
			String inputFormat = null;
			//defaults end:
			if (parameters!=null) {
				if (parameters.length > 0) {
					// A missing or empty first parameter keeps the Minute default, so an empty
					// string never reaches the unit match.
					interval = StringUtils.defaultIfEmpty(parameters[0], "Minute");
				}
				if (parameters.length >1) {
					// A count that cannot be parsed falls back to 1 rather than failing, so "abc"
					// adds one unit.
					value1 = StringUtils.parseIntOr(parameters[1], 1);
				}
				if (parameters.length > 2) {
					outputFormat = parameters[2];
				}
				if (parameters.length > 3) {
					inputFormat = parameters[3];
				}
				// With no output format, the input format is reused. A date read as 'MM/dd/yy' is
				// then written back the same way. This only runs when parameters is non-null;
				// otherwise both formats stay null.
				if (StringUtils.isEmpty(outputFormat)) {
					outputFormat = inputFormat;
				}
			}
			
			// The current time is passed as the alternative here, and inputFormat may still be
			// null at this point.
			DateTimeBuilder timeBuilder = StringUtils.parseObjectOr(value, DateTimeBuilder.now(), inputFormat);
			
			// Lower-casing lets "HOUR" or "Hour" match the "hour" branch.
			String ainterval = interval.toLowerCase();
			if (ainterval.equals("year")) {
				timeBuilder.addYears(value1);
			} else if (ainterval.equals("month")) {
				timeBuilder.addMonths(value1);
			} else if (ainterval.equals("day")) {
				timeBuilder.addDays(value1);
			} else if (ainterval.equals("hour")) {
				timeBuilder.addHours(value1);
			} else if (ainterval.equals("minute")) {
				timeBuilder.addMinutes(value1);			    
			} else if (ainterval.equals("second")) {
				timeBuilder.addSeconds(value1);
			} else if (ainterval.equals("millisecond")) {
				timeBuilder.addMilliseconds(value1);
			} else {
		    	throw new RSBException(StringUtils.getClassName(this), "Wrong interval specified.");
			}
			return timeBuilder.format(outputFormat);
		} catch(Exception e) {
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
		}
	}
}
