/*
 * Implements TAN for a single numeric argument. The argument is parsed with NumberUtils, and the
 * tangent is returned as Java's default text form of a double.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tan extends function implements RSBFormatter {
    
    public String info() {
        return "<rsb:info title='TAN ( float_expression )' desc='Returns the tangent of the input expression.'>"+
               "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />"+
               "<input name='float_expression' desc='The expression of type float.' required='true' />"+
               "<output desc='The tangent of the input expression.' xs:type='double'/>"+
               "</rsb:info>";
    }
    
    @Override
    public String format(String[] parameters) throws RSBException
    {
        // Only a missing argument is rejected. Any arguments after the first are ignored.
        if (parameters.length < 1)
            throw new RSBException("TAN", "You must set one parameter.");
        // One-element array that tryParseDouble fills with the parsed value.
        double[] out = new double[1];
        // On a failed parse, failNumberCast is handed the function name and the raw text.
        if(!NumberUtils.tryParseDouble(parameters[0], out))
            NumberUtils.failNumberCast("TAN", parameters[0]);
        // The argument is taken in radians, so "0" gives "0.0".
        return "" + Math.tan(out[0]);
    }
}
