/*
 * Implements SIN: parses the single argument as a double angle in radians and returns Math.sin of
 * it as text.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sin extends function implements RSBFormatter {

	public String info() {
		return "<rsb:info title='SIN ( float_expression )' " +
	           "desc='Returns the trigonometric sine of the angle in radians.'>" +
	           "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
	           "<input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' />" +
	           "<output desc='The trigonometric sine.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException {
		if (args.length != 1)
			throw new RSBException("SIN", "You must set one parameter.");
		
		double[] num = new double[1];
		if (!NumberUtils.tryParseDouble(args[0], num))
			NumberUtils.failNumberCast("SIN", args[0]);
		
		// String concatenation uses Double's default text form, so an input of "0" returns "0.0"
		// rather than "0".
		return "" + Math.sin(num[0]);
	}	
}
