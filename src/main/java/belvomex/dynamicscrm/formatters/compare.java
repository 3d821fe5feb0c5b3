/*
 * Compares two dates and returns the result of DateTimeBuilder.compareTo as text. The attribute
 * value is compared against the first parameter, and both are read with the optional format given
 * in the second parameter. An empty or absent first parameter means now, and any exception is
 * rethrown as an RSBException tagged with the class name.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class compare extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value][, inputformat])]' " +
				"desc='Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.'>" +
				"<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />" +
				"<input name='value' desc='String representation of the date that will be compared with the attribute value. Default is now.'/>" +
				"<input name='inputformat' desc='The input format specifier. Default is autodetected.'>" +
				"<output desc='A signed number that will be less than 0 if date represented by attribute value is after the date represented by parameter value, 0 if they are they same, greater than 0 if  if date represented by attribute value is before the date represented by parameter value.'/>" +
				"</rsb:info>";
	}
	
	@Override
	public String format(String value, String[] params) throws RSBException {
		try {
			DateTimeBuilder d = DateTimeBuilder.now();
			// The format is picked up before the first parameter is parsed, so both dates are read
			// with the same f.
			String f = null;
			if (params != null) {
				if (params.length > 1) {
					f = params[1];
				}
				if ((params.length > 0) && !StringUtils.isEmpty(params[0])) {
					d = DateTimeBuilder.parse(params[0], f);
				}
			}
			
			// The attribute value goes through parseObjectOr with a fresh now as its default and
			// the same format f.
			DateTimeBuilder date1 = StringUtils.parseObjectOr(value, DateTimeBuilder.now(), f);
			// The attribute date is the receiver, so the sign is that of date1.compareTo(d), with
			// the attribute value on the left.
			return StringUtils.intToString(date1.compareTo(d));
		} catch(Exception ex) {
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(ex));
		}
	}
}
