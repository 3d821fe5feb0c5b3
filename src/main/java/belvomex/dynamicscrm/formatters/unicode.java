/*
 * Returns, as decimal text, the numeric code of the first character of its single argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class unicode extends function implements RSBFormatter {
  public String info() {
    return "<rsb:info title='UNICODE(ncharacter_expression)' desc='Returns the integer value defined by the Unicode standard of the first character of the input expression.'>" +
      "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
      "<input name='ncharacter_expression' desc='The Unicode character expression.' req=true/>" +
      "<output desc='The integer code as defined by the Unicode standard of the first character.' xs:type='int'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String[] args) throws RSBException {
    // Exactly one argument is required.
    if (args.length != 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
    }
    // A null or empty argument gives "0" rather than an error.
    if (args[0] == null || args[0].length() == 0) return "0";
    // charAt yields a UTF-16 code unit, so "Abc" gives "65". A character outside the Basic
    // Multilingual Plane gives the value of its first surrogate.
    return (int) args[0].charAt(0) + "";
  }
}
