/*
 * Two-argument arc tangent. Exactly two arguments are required, y first and then x, otherwise it
 * throws RSBException with code ATN2. Each argument is parsed through NumberUtils.tryParseDouble,
 * with failNumberCast called and given the offending text when a parse does not succeed. The
 * result is Math.atan2(y, x) in radians, concatenated into a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ATN2 ( float_expression1 , float_expression2 )
public class atn2 extends function implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='ATN2 ( float_expression1 , float_expression2 )' desc='Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions.'>" +
             "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
             "<input name='float_expression1' desc='The float expression that is the y-coordinate.' required='true' />" +
             "<input name='float_expression2' desc='The float expression that is the x-coordinate.' required='true' />" + 
             "<output desc='The angle in radians between the two coordinates.' xs:type='double'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String[] args) throws RSBException {
      if (args.length != 2) throw new RSBException("ATN2", "You must set two parameters.");

      // The single-element array is reused for both parses, so y must be copied out before the
      // second parse overwrites A[0].
      double A[] = new double[1];
      if (! NumberUtils.tryParseDouble(args[0], A) ) 
        NumberUtils.failNumberCast("ATN2", args[0]);

      double y = A[0];

      if (! NumberUtils.tryParseDouble(args[1], A) ) 
        NumberUtils.failNumberCast("ATN2", args[1]);

      double x = A[0];

      // atan2 uses the signs of both values to choose the quadrant, giving a result between -pi
      // and pi; for example, y=1 and x=-1 give 2.356194490192345.
      return "" + Math.atan2(y, x);
    }


}
