/*
 * SQL-style ACOS: exactly one argument is required, otherwise it throws RSBException with code
 * ACOS. The argument is parsed as a float through NumberUtils.tryParseFloat, and failFloatCast is
 * called when that parse does not succeed. The arc cosine in radians is returned as text, and
 * values outside -1 to 1 return null instead of a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ACOS ( float_expression )
public class acos extends function implements RSBFormatter {

    public String info()
    {
        return "<rsb:info title='ACOS ( float_expression )' desc='Returns the arc cosine, the angle in radians whose cosine is the specified float expression.'>" +
                 "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
                 "<input name='float_expression' desc='The float expression that specifies the cosine of the angle to be returned. Values outside the range from -1 to 1 return null.' req=true />" + 
                 "<output desc='The angle in radians.' xs:type='double'/>" + 
               "</rsb:info>"; 
    }

    @Override
    public String format(String[] args) throws RSBException {
      if (args.length != 1) throw new RSBException("ACOS", "You must set one parameter.");

      // The value is held as a float and widened to double for the range check and for Math.acos,
      // so "0.1" is computed as 0.10000000149011612.
      float A[] = new float[1];
      if (! NumberUtils.tryParseFloat(args[0], A) ) 
        NumberUtils.failFloatCast("ACOS", args[0]);

      // Both bounds are inclusive, so "1" gives "0.0" while "1.5" returns null.
      if (-1.0 > A[0] || A[0] > 1.0 ) return null;

      return "" + Math.acos(A[0]); 
    }


}
