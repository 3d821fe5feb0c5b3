/*
 * Compares the attribute value with the first parameter using a case-sensitive exact match. It
 * returns one of two strings that the caller can supply.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Compares the attribute value to check if the values are equal or notequal.
public class notequals extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | notequals(value[, equals][, notequals])]'" +
                 " desc='Compares the attribute value with the first parameter value" + 
                        " returns true (or equals) if they are not equal and false (or notequals) if they are.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='value' desc='The string to compare with the attribute value.' required='true' />" +
      "<input name='equals' desc='The value returned if attribute value does not equal the value represented by the first parameter.' default= 'true' />" +
      "<input name='notequals'    desc='The value returned if attribute value equals the value represented by the first parameter.' default= 'false' />" +
      "<output desc='The string true/false or equals/notequals as described.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
    } else {
      // The variable named equals holds the result for values that differ, with default "true".
      // notequals holds the result for values that match, with default "false".
      String equals     = "true";
      String notequals  = "false";
      if (values != null && values.length > 1) { equals    = values[1]; }
      if (values != null && values.length > 2) { notequals = values[2]; }
      // For value "a": with ["a"] the result is "false"; with ["b","yes","no"] the result is
      // "yes".
      return val.equals(values[0]) ? notequals : equals;
    }
  }
}
