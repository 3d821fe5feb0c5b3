/*
 * Formatter that parses the attribute value as a date, with an optional input format from the
 * first argument, and returns its year as a decimal string; any failure becomes an RSBException
 * named after the class.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class year extends SingleValueNotNullFormatter implements RSBFormatter 
{
	public String info()
	{
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns the year component of the date represented by the attribute value.'>" 
		+ "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
		+ "<input name='inputformat' desc='The input format specifier. Default is autodetected.'>"
		+ "<output desc='The year.'/>"
		+"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws RSBException
	{
		try
		{
			String format = null;
			if(args != null && args.length > 0)
				format = args[0];

		    // parseObjectOr receives the current time as its second argument, and the year from
		    // getYear() is turned into text by intToString.
		    return StringUtils.intToString(StringUtils.parseObjectOr(value, DateTimeBuilder.now(), format).getYear());
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
		}
	}
}
