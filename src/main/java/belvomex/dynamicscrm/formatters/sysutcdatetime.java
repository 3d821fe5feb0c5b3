/*
 * Implements SYSUTCDATETIME, which takes no arguments. It returns the current instant rendered in
 * UTC as date, time and zone offset.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sysutcdatetime extends function implements RSBFormatter {
	public String info() {
		return "<rsb:info title='SYSUTCDATETIME()' desc='Returns the current system date and time as a UTC datetime value. It is equal to GETUTCDATE.'>"+
				"<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />"+
				"<output desc='The current system date formatted as specified.' xs:type='datetime'/>"+
				"</rsb:info>";
	}

    @Override
    public String format(final String[] parameters) throws RSBException
    {
        // Any argument is rejected.
        if (parameters.length != 0)
            throw new RSBException(StringUtils.getClassName(this), "Has no arguments.");
        
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The Z field prints the offset, which is "+0000" once the zone is UTC.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // Without this line the time would be rendered in the JVM's default zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (fmt.format(date));
    }
}
