/*
 * Parses one numeric argument and returns its base-10 logarithm as a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class log10 extends function implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='LOG10 ( float_expression )' desc='Returns the base-10 logarithm of the specified float expression.'>" +
      "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
      "<input name='float_expression' desc='The expression of type float.' required='true' />" +
      "<output desc='The base-10 logarithm of the specified float expression.' xs:type='double'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    // Only a missing argument is rejected; any arguments after the first are ignored.
    if (values.length < 1) {
      throw new RSBException("LOG10", "You must set one parameter.");
    } else {
      double expr;
      double db[] = new double[1]; 
      if (!NumberUtils.tryParseDouble(values[0], db)) {
        // When parsing fails, failNumberCast receives the function name and the raw text.
        NumberUtils.failNumberCast("LOG10", values[0]);
      }
      expr = db[0];
      // Math.log10 is exact for powers of ten, so "1000" gives "3.0". "0" gives "-Infinity" and a
      // negative value gives "NaN".
      return "" + Math.log10(expr);
    }
  }
}
