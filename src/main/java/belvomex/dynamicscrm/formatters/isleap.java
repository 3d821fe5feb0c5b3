/*
 * Decides whether the year held in an attribute value is a leap year. It returns one of two
 * strings the caller picks. The value is parsed as an int, and DateTimeBuilder.isLeapYear applies
 * the calendar rule.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isleap extends  SingleValueNotNullFormatter implements RSBFormatter 	{	public isleap() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([ifleap][, ifnotleap])]' desc='Returns true (or ifleap) if the year represented by the attribute value(4 digits) is a leap year. Otherwise returnes false (or ifnotleap).'>";
		info += "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />";		
		info += "<input name='ifleap'    desc='The value returned if the attribute value is a leap year.' default='true'  />";
		info += "<input name='ifnotleap' desc='The value returned if the attribute value is not a leap year.' default='false' />";
		info += "<output desc='True (or ifleap) if the year is leap. False (or ifnotleap) otherwise.' />";
		info += "</rsb:info>";	
		return info;
	}

	//This method implements the isleap function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String ifLeap    = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false". Only the first two arguments are
		// read.
		String ifNotLeap = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return ifNotLeap;
		// An empty value never reaches this line. A non-empty value that is not an integer string,
		// such as "2024-01-01", is passed to parseIntOr with 1 as its fallback year. It is not
		// rejected.
		return (DateTimeBuilder.isLeapYear(StringUtils.parseIntOr(attrValue, 1)) ? ifLeap : ifNotLeap);
	}
}
