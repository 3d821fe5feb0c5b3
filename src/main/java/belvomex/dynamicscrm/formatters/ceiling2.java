/*
 * SQL-style CEILING function that reads its number from the first parameter instead of an
 * attribute value. It parses that text with NumberUtils.tryParseDouble and returns
 * NumberUtils.ceil of the result, turned into text by concatenation.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class ceiling2 extends function implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='CEILING ( numeric_expression )' " +
				"desc='Returns the smallest integer greater than or equal to the specified numeric expression.'>" +
				"<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
				"<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />" +
				"<output desc='The smallest integer greater than or equal to the specified numeric expression.' xs:type='int'/>" +
				"</rsb:info>";		
	}
		
	@Override
	public String format(String[] params) throws RSBException {
		if (params.length < 1) {
			throw new RSBException("CEILING", "You must set at least one parameter.");
		}

		// tryParseDouble reports success through its return value and writes the parsed number
		// into this one-element array.
		double[] out = new double[1];
		
		// On a failed parse, the CEILING name and the raw text are handed to failNumberCast.
		if (!NumberUtils.tryParseDouble(params[0], out)) {
			NumberUtils.failNumberCast("CEILING", params[0]);
		}
		  
		return NumberUtils.ceil(out[0]) + "";
	}
}
