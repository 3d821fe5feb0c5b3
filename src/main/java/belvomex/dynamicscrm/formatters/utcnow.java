/*
 * Formatter that ignores its input value and returns the moment given by DateTimeBuilder.now(),
 * rendered with an optional format specifier taken from the first argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class utcnow extends SingleValueFormatter implements RSBFormatter 
{
	public String info()
	{
		// The title is built from the runtime class name in lowercase, so it reads
		// 'utcnow([outputformat])'.
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this).toLowerCase() + "([outputformat])]' desc='Returns the current system UTC date and time.'>" 
				+ "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" + 
					"<input name='outputformat' desc='The format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), " +
					"F (long date/time pattern),  g(general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern)," +
					" t (short time pattern), T (long time pattern), file (windows file time), 'MM/dd/yy', etc.' default=' ' />" +
				"<output desc='Current date and time expressed as (UTC" + 
				"Coordinated Universal Time ).'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws RSBException
    {
        DateTimeBuilder dt = DateTimeBuilder.now();
        // A null or empty args array gives a null format, which leaves the default rendering to
        // DateTimeBuilder.format; only args[0] is ever used.
        return dt.format(args!= null && args.length > 0 ? args[0] : null, true);
    }
}
