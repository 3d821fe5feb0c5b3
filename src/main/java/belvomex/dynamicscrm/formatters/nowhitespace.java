/*
 * Removes every whitespace character from the attribute value with a regular-expression replace.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class nowhitespace extends SingleValueNotNullFormatter implements RSBFormatter {
  /**
   * \s+ matches runs of spaces, tabs, line breaks, form feeds and vertical tabs.
   */
  final static String whitespacePattern = "\\s+";

  public String info() {
    return 
      "<rsb:info title='[rss:attr | nowhitespace() ]'" + 
                 " desc='Removes the white space from the string represented by the atttribute value.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<output desc='The string without the space.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    // replaceAll compiles the pattern on every call; "a b\tc\n" becomes "abc".
    return val.replaceAll(whitespacePattern, "");
  }
}
