/*
 * Ignores the attribute value and arguments and returns the current time as rendered by
 * DateTimeBuilder's "file" format.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class filetimenow extends SingleValueFormatter implements RSBFormatter {
    public filetimenow() {
    }

    public String info() {
        // The title is built from the class name in lower case.
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this).toLowerCase() + "()]' desc='Returns the date and time for the current system file time.'>" + "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />" + "<output desc='Current system file time expressed as a date and time.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // Each call reads the clock again, so two calls can return different values.
        return DateTimeBuilder.now().format("file");
    }
}
