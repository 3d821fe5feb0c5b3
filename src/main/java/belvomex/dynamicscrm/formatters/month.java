/*
 * Parses the attribute value as a date and returns its month as a number from 1 to 12. The first
 * parameter can give the input format. Parsing goes through StringUtils.parseObjectOr with a
 * DateTimeBuilder, and the month is then read from a Calendar.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import java.util.Calendar;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Returns the number representation of the month of the year.
public class month extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]'" +
                 " desc='Returns the month component of the date represented by the attribute value expressed as a value between 1 and 12.'>" +
      "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />" +
      "<input name='inputformat' desc='The input format specifier. Default is autodetected.'>" +
      "<output desc='The number representation of the month of the year.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    try {
      String informat = null;
      // With no parameters, informat stays null and is passed to parseObjectOr that way.
      if (values != null && values.length > 0) {
        informat = values[0];
      }
      // Calendar.getInstance uses the JVM default time zone, so a time near midnight at a month
      // boundary can fall into a different month.
      Calendar cal = Calendar.getInstance();
      cal.setTime(StringUtils.parseObjectOr(val, DateTimeBuilder.getInstance(), informat).toDate());
      // Calendar.MONTH counts from 0 (January is 0), hence the +1: a March date yields 2, which
      // becomes "3".
      return String.valueOf(cal.get(Calendar.MONTH) + 1);
    } catch(Exception e) {
      // Any failure, including a value that cannot be parsed, is wrapped in an RSBException.
      throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
    }
  }
}
