/*
 * SQL-style COT that parses the first parameter as an angle in radians and returns its cotangent.
 * The cotangent is computed as cosine over sine and turned into text by concatenation.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class cot extends function implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='COT ( float_expression )' " +
				"desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'>" +
				"<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
				"<input name='float_expression' desc='The float expression of the angle in radians.' required='true' />" +
				"<output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/>" +
				"</rsb:info>";		
	}
	
	@Override
	public String format(String[] params) throws RSBException {
		if (params.length < 1) {
			throw new RSBException("COT", "You must set one parameter.");
		}

		// tryParseDouble writes the parsed number into this one-element array and signals success
		// through its return value.
		double[] out = new double[1];
		
		if (!NumberUtils.tryParseDouble(params[0], out)) {
			NumberUtils.failNumberCast("COT", params[0]);
		}

		// Division binds tighter than +, so the double quotient is computed first and then
		// appended to the empty string; at pi/4 the result is about 1.0.
		return "" + Math.cos(out[0]) / Math.sin(out[0]);
	}
	
}
