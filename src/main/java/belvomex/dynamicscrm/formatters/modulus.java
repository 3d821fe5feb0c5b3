/*
 * Returns the remainder of the numeric attribute value divided by the parameter, using Java's
 * floating-point % operator.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Returns the modulus of the attribute.
//@Useage : [rss:attr | modulus(value)]
public class modulus extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(value)]'" +
                 " desc='Divides the modulus of the numeric attribute value by the specified parameter value.'>" +
      "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />" +
      "<input name='value' desc='The number to divide the attribute value by.' required='true' />" +
      "<output desc='The modulus of the attribute value divided by the specified parameter.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
    } else {
      // A value that fails to parse counts as 0.0 and a divisor that fails to parse counts as 1.0.
      // The remainder takes the sign of the dividend: 7.5 % 2 is 1.5 and -7 % 3 is -1.0, while a
      // divisor of "0" gives NaN.
      return StringUtils.doubleToString(StringUtils.parseDoubleOr(val, 0.0) % StringUtils.parseDoubleOr(values[0], 1.0));
    }
  }
}
