/*
 * Returns the current date and time, formatted with an optional specifier in the first parameter,
 * and never reads the attribute value. It gets a DateTimeBuilder and formats its output, so each
 * call reflects when it runs.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Returns the current date and time in the specified format.
public class now extends SingleValueFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this).toLowerCase() + "([outputformat])]'" + 
                 " desc='Returns the current system date and time in the format specified by the parameter if one was provided.'>" +
      "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />" +
      "<input name='outputformat' desc='The format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), " +
      "F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern),"+
      " t (short time pattern), T long time pattern), file (windows file time), 'MM/dd/yy', etc.' default=' ' />" +
      "<output desc='The current system date fromatted as specified.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    DateTimeBuilder dt = DateTimeBuilder.getInstance();
    // With no parameters, the format argument is null, and how null is handled depends on
    // DateTimeBuilder.format.
    String informat = (values != null && values.length>0 ? values[0] : null);
    // The formatted text comes straight from DateTimeBuilder, so this method adds no checking of
    // the format specifier.
    return dt.format(informat);
  }
}
