/*
 * Maps a month number from 1 to 12 to its English name.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tomonth extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns the name of the month for the numeric value specified by the attribute value.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<output desc='The name of the month.' />" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    String s = val;
    String sMonths[] = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
        "October", "November", "December" };
    // Subtracting one turns the number into an array index, so "3" gives index 2 and "March".
    int n = StringUtils.parseIntOr(s, 1) - 1;

    // Numbers outside 1 to 12, such as "0" or "13", return the input text unchanged instead of a
    // name.
    if (n < 0 || n >= sMonths.length)
      return s;

    return sMonths[n];
  }
}
