/*
 * Implements SQUARE for a single numeric argument. The argument is parsed with NumberUtils and
 * multiplied by itself, and the result is returned as Java's default text form of a double.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class square extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='SQUARE ( float_expression )' desc='Returns the square of the specified float value.'>"+
               "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />"+
               "<input name='float_expression' desc='The expression of type float.' required='true' />"+
               "<output desc='The square of the specified float value.' xs:type='double'/>"+
               "</rsb:info>";
    }

    @Override
    public String format(String[] parameters) throws RSBException
    {
        // Only a missing argument is rejected. Any arguments after the first are ignored.
        if(parameters.length < 1)
            throw new RSBException("SQUARE", "You must set one parameter.");

        // One-element array that tryParseDouble fills with the parsed value.
        double[] out = new double[1];

        // On a failed parse, failNumberCast is handed the function name and the raw text.
        if(!NumberUtils.tryParseDouble(parameters[0], out))
            NumberUtils.failNumberCast("SQUARE", parameters[0]);

        // For example, "1.5" gives "2.25" and "3" gives "9.0". Values whose square exceeds the
        // double range become "Infinity".
        return "" + out[0] * out[0];
    }
}
