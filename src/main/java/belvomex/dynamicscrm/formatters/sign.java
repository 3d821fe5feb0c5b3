/*
 * Implements SIGN: the single argument is parsed as a double into a one-element array and mapped
 * to "-1", "0" or "1".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sign extends function implements RSBFormatter {

	public String info() {
		return "<rsb:info title='SIGN ( numeric_expression )' " +
	           "desc='Returns the positive sign (1), 0, or negative sign (-1) of the specified expression.'>" +
	           "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
	           "<input name='numeric_expression' desc='The expression of an indeterminate data type except for the bit data type.' required='true' />" +
	           "<output desc='The positive sign (1) , 0, or negative sign (-1).' xs:type='int'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException {
		if (args.length != 1)
			throw new RSBException("SIGN", "You must set one parameter.");
		
		// The one-element array is the out-parameter that tryParseDouble fills; it is read only
		// after the parse check.
		double[] num = new double[1];
		if (!NumberUtils.tryParseDouble(args[0], num))
			NumberUtils.failNumberCast("SIGN", args[0]);
		
		// Negative zero compares equal to 0.0, so "-0" yields "0"; "-2.5" yields "-1" and "7"
		// yields "1".
		return num[0] == 0.0 ? "0" : num[0] < 0 ? "-1" : "1";
	}	
}
