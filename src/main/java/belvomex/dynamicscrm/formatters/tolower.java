/*
 * Returns the value converted to lowercase.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tolower extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | tolower()]' desc='Returns the string represented by the attribute value with all characters converted to lowercase.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='A lowercase version of the attribute value.'/>" + "</rsb:info>";
  }

  /**
   * String.toLowerCase uses the default locale, so some letters can map differently depending on
   * the platform setting. "AbC" gives "abc", and args are ignored.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    return val.toLowerCase();
  }
}
