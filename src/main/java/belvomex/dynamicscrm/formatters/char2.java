/*
 * SQL-style CHAR function that maps the integer code in its single parameter to the character with
 * that code. It returns null for codes outside 0 to 255 or for text that Integer.parseInt rejects.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class char2 extends function implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='CHAR(integer_expression)' " +
				"desc='Converts the integer ASCII code to the corresponding character.'>" +
				"<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
				"<input name='integer_expression' desc='The integer from 0 through 255.' req=true />" +
				"<output desc='The character corresponding to the specified ASCII code. A value of null is returned if the integer is not in the range from 0 to 255.'/>" +
				"</rsb:info>";		
	}
	
	@Override
	public String format(String[] params) throws RSBException {
		// Exactly one parameter is accepted; zero, two or more raise an error.
		if (params.length != 1) {
			throw new RSBException("CHAR", "You must set one parameter.");
		}

		if (params[0] == null) {
			return "\0";
		}
		
		// Starting at -1 means a failed parse lands in the out-of-range branch below.
		int n = -1;
		
		try {
			n = Integer.parseInt(params[0]);
		}
		catch (Exception ex) {
			// not a number: falls through to the null result
		}
		
		if ((n < 0) || (n > 255)) {
			return null;
		}
		
		// The int is cast to char, so 65 becomes A.
		return "" + (char)n;
	}
}
