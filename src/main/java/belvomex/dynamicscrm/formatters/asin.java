/*
 * SQL-style ASIN: exactly one argument is required, otherwise it throws RSBException with code
 * ASIN. The argument is parsed as a double through NumberUtils.tryParseDouble, and failNumberCast
 * is called when that parse does not succeed. Math.asin is returned in radians as a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ASIN ( float_expression )
public class asin extends function implements RSBFormatter {

    public String info()
    {
        return "<rsb:info title='ASIN ( float_expression )' desc='Returns the arc sine, the angle in radians whose sine is the specified float expression.'>" +
                 "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
                 "<input name='float_expression' desc='The float expression that specifies the sine of the angle to be returned. Values outside the range from -1 to 1 return null.' required='true' />" + 
                 "<output desc='The angle in radians.' xs:type='double'/>" + 
               "</rsb:info>"; 
    }

    @Override
    public String format(String[] args) throws RSBException {
      if (args.length != 1) throw new RSBException("ASIN", "You must set one parameter.");

      double A[] = new double[1];
      if (! NumberUtils.tryParseDouble(args[0], A) ) 
        NumberUtils.failNumberCast("ASIN", args[0]);

      // The result renders through Double.toString, so "1" gives "1.5707963267948966" and "0"
      // gives "0.0".
      return "" + Math.asin(A[0]);
    }


}
