package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 *  Converts a FILETIME to a date time string.
 */
public class fromfiletime extends SingleValueNotNullFormatter implements RSBFormatter {
    public String info() { 
		return "<rsb:info title='[rss:attr | fromfiletime([outputformat])]' " +
		  "desc='Converts a valid file time to a valid datetime value formatted as specified by the parameter if one was provided.'>" +

		  "<ns prefix='Date'           " +
		  "name=http://www.belvomex.com/formatters/date />" +
		  "<input name='outputformat' " +
		  "desc='The output format specifier. " +
		  "Valid specifiers include d (short date pattern), " +
		  "D (long date pattern), " +
		  "f (long date/short time pattern), " +
		  "F (long date/time pattern), " +
		  "g (general short date/time pattern), " +
		  "G (general short date/long time pattern), " +
		  "r or R (RFC1123 pattern), " +
		  "s (sortable date/time pattern), " +
		  "t (short time pattern), " +
		  "T (long time pattern), " +
		  "file (windows file time), " +
		  "\'MM/dd/yy\', etc." +
		  "' />" +

		  "<output desc='The filetime converted to a valid datetime string.'/>" +
		  "</rsb:info>";
    }

  /**
    * Formats a given file time value as a datetime string.
    *
    * @param value the value to format.
    * @param args  additional arguments; the first one is the output format.
    * @return the converted datetime string.
    */
  @Override
  public String format(String value, String[] args) throws RSBException {
        try
        {
            // The default DateTimeBuilder is passed to parseObjectOr as its fallback argument, so
            // createDefault() runs on every call even when the value parses.
            DateTimeBuilder dt = StringUtils.parseObjectOr(value, DateTimeBuilder.createDefault());
            // Only the first argument is read. A null or empty argument array passes a null format
            // specifier, and any further arguments are ignored.
            return dt.format(args != null && args.length > 0 ? args[0] : null);
        }
        catch (Exception e1)
        {
            // Any failure from parsing or formatting is rethrown as an RSBException carrying this
            // class name and the original message, so callers see a single exception type.
            throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e1));
        }
  }



}
