/*
 * SQL-style ATAN: exactly one argument is required, otherwise it throws RSBException with code
 * ATAN. The argument is parsed as a double through NumberUtils.tryParseDouble, with failNumberCast
 * called when that parse does not succeed. The arc tangent in radians is returned as text.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ATAN ( float_expression )
public class atan extends function implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='ATAN ( float_expression )' desc='Returns the arc tangent, the angle in radians whose tangent is the specified float expression.'>" +
             "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
             "<input name='float_expression' desc='The float expression that specifies the tangent of the angle to be returned.' required='true' />" + 
             "<output desc='The angle in radians.' xs:type='double'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String[] args) throws RSBException {
      if (args.length != 1) throw new RSBException("ATAN", "You must set one parameter.");

      double A[] = new double[1];
      if (! NumberUtils.tryParseDouble(args[0], A) ) 
        NumberUtils.failNumberCast("ATAN", args[0]);

      // Math.atan results lie between -pi/2 and pi/2; for example, "1" gives "0.7853981633974483".
      return "" + Math.atan(A[0]);
    }


}
