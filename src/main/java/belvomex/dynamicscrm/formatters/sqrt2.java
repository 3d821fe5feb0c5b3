/*
 * Implements SQRT for a single numeric argument. The text is parsed with NumberUtils, and the root
 * is returned as Java's default text form of a double.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sqrt2 extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='SQRT ( float_expression )' desc='Returns the square root of the specified float value.'>"+
               "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />"+
               "<input name='float_expression' desc='The expression of type float.' required='true' />"+
               "<output desc='The square root of the specified float expression.' xs:type='double'/>"+
               "</rsb:info>";
    }

    @Override
    public String format(String[] parameters) throws RSBException
    {
        // Only a missing argument is rejected. Any arguments after the first are ignored.
        if(parameters.length < 1)
            throw new RSBException("SQRT", "You must set one parameter.");

        // One-element array that tryParseDouble fills with the parsed value.
        double[] out = new double[1];

        // On a failed parse, failNumberCast is handed the function name and the raw text.
        if(!NumberUtils.tryParseDouble(parameters[0], out))
            NumberUtils.failNumberCast("SQRT", parameters[0]);

        // String concatenation uses Java's double formatting, so "4" gives "2.0" and a negative
        // input gives "NaN".
        return "" + Math.sqrt(out[0]);
    }
}
