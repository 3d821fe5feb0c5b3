/*
 * Returns the difference between an attribute's date value and a comparison date, counted in a
 * chosen unit. The comparison date defaults to now. Parameters give, by position, the unit, the
 * comparison date and an input format used for both dates. The unit name is mapped to a small
 * integer that is handed to the builder's difference call, and every failure is rethrown as an
 * RSBException.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class datediff extends SingleValueNotNullFormatter implements RSBFormatter {
	
	public String info() {
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils.getClassName(this)).append("([interval][, value][, inputformat])]' ")
			.append("desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>")
			.append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
			.append("<input name='interval' desc='The interval you want the result in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>")
			.append("<input name='value' desc='String representation of the date to compare with attribute value. Default is now.'/>")
			.append("<input name='inputformat' desc='The input format specifier. Default is autodetected.'>")
			.append("<output desc='The difference between the two dates.'/>")
			.append("</rsb:info>").toString();
	}
	
	@Override
	public String format(String value, String[] parameters) throws RSBException {
		try { 
			//defaults:
			String interval = "Minute";
			String inputFormat = null;
			DateTimeBuilder curTimeBuilder = DateTimeBuilder.now();
			
			//defaults end:
			if (parameters!=null) {
				if (parameters.length > 0) {
					interval = StringUtils.defaultIfEmpty(parameters[0], "Minute");
				}
				// The input format is read before the comparison date is parsed, so parameters[1]
				// is read with the same format even though it comes later in the list.
				if (parameters.length > 2) {
					inputFormat = parameters[2];
				}
				if (parameters.length > 1) {
					// target date to compare with the attribute
					curTimeBuilder = DateTimeBuilder.parse(parameters[1], inputFormat);
				}
			}
	        
			String ainterval = interval.toLowerCase();
			// difference units: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond
			int sub = -1;
			if (ainterval.equals("day")) {
			   sub = 0;
			} else if (ainterval.equals("hour")) {
			   sub = 1;
			} else if (ainterval.equals("minute")) {
			   sub = 2;
			} else if (ainterval.equals("second")) {
			   sub = 3;
			} else if (ainterval.equals("millisecond")) {
			   sub = 4;
			}
			// The attribute value is parsed with the same input format, with the current time
			// passed as the alternative.
			DateTimeBuilder timeBuilder = StringUtils.parseObjectOr(value, DateTimeBuilder.now(), inputFormat);
			
			// The attribute's date is the receiver and the comparison date is the argument, which
			// is the reverse of the parameter order.
			return StringUtils.longToString(timeBuilder.difference(curTimeBuilder, sub));
		} catch(Exception e) {
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
		}
	}
}
