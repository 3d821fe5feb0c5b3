/*
 * Parses a number and an optional base, then returns the logarithm as a string. It uses the change
 * of base ln(x)/ln(base), with the base defaulting to e.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class log extends function implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='LOG ( float_expression [, base ] )'" + 
                 " desc='Returns the natural logarithm of the specified float expression.'>" +
      "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
      "<input name='float_expression' desc='The float expression.' required='true' />" +
      "<input name='base' desc='The optional integer argument that sets the base for the logarithm.'/>" +
      "<output desc='The natural logarithm.' xs:type='double'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException("LOG", "You must set at least one parameter.");
    } else {
      // db is a one-element out-parameter that both parses reuse, so expr must be copied out
      // before the base is parsed.
      double expr, base = Math.E;
      double[] db = new double[1];
      if (!NumberUtils.tryParseDouble(values[0], db)) {
        // When parsing fails, failNumberCast receives the function name and the raw text.
        NumberUtils.failNumberCast("LOG", values[0]);
      }
      expr = db[0];
      if (values.length > 1) {
        if (!NumberUtils.tryParseDouble(values[1], db)) {
          NumberUtils.failNumberCast("LOG", values[1]);
        }
        base = db[0];
      }
      // With the default base, the divisor Math.log(e) is 1. So "1" gives "0.0", "0" gives
      // "-Infinity" and a negative input gives "NaN"; concatenation with "" produces
      // Double.toString text.
      return "" + (Math.log(expr) / Math.log(base));
    }
  }
}
