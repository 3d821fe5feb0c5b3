/*
 * Evaluates an EXP function: it parses its single argument as a float and returns e raised to that
 * power as a decimal string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class exp extends function implements RSBFormatter {
    public exp() {
    }

    public String info() {
        return "<rsb:info title='EXP ( float_expression )' desc='Returns the exponential value of the specified float expression. For example, EXP(LOG(20)) is 20.'>" + "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" + "<input name='float_expression' desc='The float expression.' req=true />" + "<output desc='The exponent of the float expression.' xs:type='float''/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        if (args.length != 1) {
            throw new RSBException("ACOS", "You must set one parameter.");
        } else {
            float[] values = new float[1];
            // The one-element array receives the parsed number used below.
            if (!NumberUtils.tryParseFloat(args[0], values)) {
                NumberUtils.failFloatCast("EXP", args[0]);
            }

            // The base is Euler's number written as a double literal, and the float operand is
            // widened to double. For example, EXP(1) returns "2.718281828459045".
            return "" + Math.pow(2.718281828459045, values[0]);
        }
    }
}
