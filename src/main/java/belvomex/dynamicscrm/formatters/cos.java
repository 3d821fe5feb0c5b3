/*
 * SQL-style COS that parses the first parameter as a double angle in radians and returns Math.cos
 * of it, turned into text by string concatenation.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class cos extends function implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='COS ( float_expression )' " +
				"desc='Returns the trigonometric cosine of the specified angle in radians in the specified expression.'>" +
				"<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
				"<input name='float_expression' desc='The float expression of the specified angle in radians.' required='true' />" +
				"<output desc='The trigonometric cosine of the angle.' xs:type='double'/>" +
				"</rsb:info>";		
	}
		
	@Override
	public String format(String[] params) throws RSBException {
		// Only the first parameter is read, and any extras are ignored.
		if (params.length < 1) {
			throw new RSBException("COS", "You must set at least one parameter.");
		}
		
		// The one-element array receives the value parsed by tryParseDouble, whose boolean result
		// signals success.
		double[] out = new double[1];
		
		if (!NumberUtils.tryParseDouble(params[0], out)) {
			NumberUtils.failNumberCast("COS", params[0]);
		}
		
		// Concatenation uses Java's default double text, so an angle of 0 yields '1.0'.
		return "" + Math.cos(out[0]);
	}
}
