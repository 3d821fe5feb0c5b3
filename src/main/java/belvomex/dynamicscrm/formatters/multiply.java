/*
 * Multiplies the numeric attribute value by an optional factor that defaults to 2, and returns the
 * product as a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Returns the result of multiplying the numeric attribute with the specified parameter 
//          or if not specified, with the default value of 2.
public class multiply extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]'" +
                 " desc='Returns the result of multiplying the numeric attribute value with the specified value of the parameter.'>" +
      "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />" +
      "<input name='value' desc='The numeric value to multiply the numeric attribute value by. Default is 2.' default='2'/>" +
      "<output desc='The results of multiplying the numeric attribute value with the specified parameter value.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    // A value that fails to parse counts as 0.0, so the product is then 0 whatever the factor is.
    double dval = StringUtils.parseDoubleOr(val, 0.0), dmul = 2.0;
    if (values != null && values.length > 0) {
      // A factor that fails to parse falls back to 2.0, the same as leaving it out. So "5" with
      // "3" multiplies to 15.0, while "5" with "x" multiplies to 10.0.
      dmul = StringUtils.parseDoubleOr(values[0], 2.0);
    }
    return StringUtils.doubleToString(dval * dmul);
  }
}
