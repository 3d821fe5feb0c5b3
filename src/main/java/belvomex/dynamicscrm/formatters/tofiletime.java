/*
 * Parses a date value and renders it with the fixed output format "file". The only argument, when
 * given, is the input format. Parsing goes through StringUtils.parseObjectOr with the default
 * DateTimeBuilder. Any exception is rethrown as an RSBException carrying the class name and the
 * exception's message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tofiletime extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | tofiletime([inputformat])]' desc='Converts a valid datetime to a valid file-time value.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='inputformat' desc='The input format specifier. Default is autodetected.'>"
        + "<output desc='The datetime string converted to a valid file-time string.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    try {
      // Stays null when args is null or empty, and any argument after the first is ignored.
      String sInputFormat = null;

      if (args != null) {
        if (args.length > 0) {
          sInputFormat = args[0];
        }
      }
      return StringUtils.parseObjectOr(val, DateTimeBuilder.getDefault(), sInputFormat).format("file");
    } catch (Exception ex) {
      throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(ex));
    }
  }
}
