/*
 * Returns a string made of as many spaces as its one argument asks for. A null, non-numeric, zero
 * or negative count gives an empty string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class space extends function implements RSBFormatter {
	public String info() {
		return "<rsb:info title='SPACE(repeatcount)' desc='Returns the string that consists of repeated spaces.'>"+
		    "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />"+
			"<input name='repeatcount' desc='The number of spaces.' required='true' />" +
			"<output desc='The string of spaces.'/>" +
			"</rsb:info>";
	}

    @Override
    public String format(String parameters[]) throws RSBException {
        String res = "";
        if (parameters.length != 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

        // A null count is treated as no spaces rather than as an error.
        if (parameters[0] == null)
            return "";

        // Any parse failure, such as "abc" or "2.5", falls back to a count of 0.
        int count = 0;
        try {
            count = Integer.parseInt(parameters[0]);
        } catch(Exception e) {
            count = 0;
        }
        
        // Builds one character per pass. A negative count never enters the loop, so it gives "".
        while (count > 0) {
            res = res + ' ';
            count--;
        }
        
        return res;
	}
}
