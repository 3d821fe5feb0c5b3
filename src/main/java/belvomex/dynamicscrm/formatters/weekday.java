/*
 * Formatter that parses the attribute value as a date, with an optional format given as the first
 * argument, and returns its day of the week as a string index from 0 to 6. Any parse or conversion
 * failure is rethrown as an RSBException that carries the class name and the original message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class weekday extends SingleValueNotNullFormatter implements RSBFormatter
{
    public String info()
    {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([inputformat])]' desc='Returns the day of the week as an integer where Monday is 0 and Sunday is 6.'>" +
                "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
                "<input name='inputformat' desc='The input format specifier. Default is autodetected.'>" +
                "<output desc='The day of the week as an integer.' />" +
            "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException
    {
        try
        {
	        String format = null;
	        // Only the first argument is read, and any extra arguments are ignored.
	        if(args != null && args.length > 0)
	            format = args[0];
	        
	        // Shift the day index down by one; the first day wraps around to 6
	        int day = StringUtils.parseObjectOr(value, DateTimeBuilder.now(), format).getDayOfWeek() - 1;
	        // Only a raw day of 0 drops below zero here, and it wraps to 6, so raw values 0 to 6
	        // become 6, 0, 1, …, 5; for example, raw 3 gives 2.
	        if(day < 0)
	        	day = 6;
	        return StringUtils.intToString(day);
        }
        catch(Exception e)
        {
            throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
        }
    }
}
