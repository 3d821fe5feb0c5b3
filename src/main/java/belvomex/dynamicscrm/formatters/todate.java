/*
 * Parses a date value and formats it again, taking optional output and input format arguments. The
 * value is parsed through StringUtils.parseObjectOr against the default DateTimeBuilder using the
 * input format. The result's format method then renders it with the output format. Any exception
 * along the way is rethrown as an RSBException with the class name and the exception's message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class todate extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | todate([outputformat][,inputformat])]' desc='Returns the date specified by attribute value formatted as specified by the parameter if one was provided.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='outputformat' desc='The output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (windows file time), 'MM/dd/yy', etc.' default=' ' />"
        + "<input name='inputformat' desc='The input format specifier. Default is autodetected.'>"
        + "<output desc='The current system date fromatted as specified.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    try {
      // Both formats stay null when args is null or too short, so parsing and formatting then
      // receive null.
      String sOutputFormat = null, sInputFormat = null;

      if (args != null) {
        if (args.length > 0)
          sOutputFormat = args[0];

        // A second argument, if present, is the input format, and any further arguments are
        // ignored.
        if (args.length > 1)
          sInputFormat = args[1];

        // an empty output format falls back to the input format
        if (StringUtils.isEmpty(sOutputFormat))
          sOutputFormat = sInputFormat;
      }

      return StringUtils.parseObjectOr(val, DateTimeBuilder.getDefault(), sInputFormat).format(sOutputFormat);
    } catch (Exception ex) {
      throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(ex));
    }
  }
}
