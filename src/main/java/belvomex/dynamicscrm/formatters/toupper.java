/*
 * Returns the value converted to uppercase.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class toupper extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | toupper()]' desc='Returns the string represented by the attribute value with all characters converted to uppercase.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='An uppercase version of the attribute value.'/>" + "</rsb:info>";
  }

  /**
   * String.toUpperCase uses the default locale, so some letters can map differently depending on
   * the platform setting. "aBc" gives "ABC", and args are ignored.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    return val.toUpperCase();
  }
}
