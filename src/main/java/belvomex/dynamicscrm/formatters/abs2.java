/*
 * SQL-style ABS over an argument array. Exactly one argument is required; otherwise it throws
 * RSBException with code ABS. The argument is parsed through NumberUtils.tryParseDouble, and
 * failNumberCast is called when that parse does not succeed. The result is Math.abs concatenated
 * onto an empty string, which renders with Double.toString, so "-3" gives "3.0".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ABS ( numeric_expression )
public class abs2 extends function implements RSBFormatter {

    public String info()
    {
        return "<rsb:info title='ABS ( numeric_expression )' desc='Returns the absolute (positive) value of the specified numeric expression.'>" +
                 "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
                 "<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />" + 
                 "<output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/>" + 
               "</rsb:info>"; 
    }

    @Override
    public String format(String[] args) throws RSBException {
      if (args.length != 1) throw new RSBException("ABS", "You must set one parameter.");

      // A is passed to tryParseDouble, and A[0] is read afterwards as the parsed value.
      double A[] = new double[1];
      if (! NumberUtils.tryParseDouble(args[0], A) ) 
        NumberUtils.failNumberCast("ABS", args[0]);

      return "" + Math.abs(A[0]);
    }


}
