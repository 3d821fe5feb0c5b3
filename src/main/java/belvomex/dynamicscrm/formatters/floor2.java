/*
 * Evaluates FLOOR: it parses its single argument as a double, rounds it down, and returns the
 * result as a whole-number string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class floor2 extends function implements RSBFormatter {
    public floor2() {
    }

    public String info() {
        return "<rsb:info title='FLOOR ( numeric_expression )' desc='Returns the largest integer less than or equal to the numeric expression.'>" + "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" + "<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />" + "<output desc='The largest integer less than or equal to the specified number.' xs:type='int'/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        // Exactly one argument is accepted; none or several fail here.
        if (args.length != 1) {
            throw new RSBException("FLOOR", "You must set one parameter.");
        } else {
            double[] values = new double[1];
            if (!NumberUtils.tryParseDouble(args[0], values)) {
                NumberUtils.failNumberCast("FLOOR", args[0]);
            }

            // The floored double is converted by NumberUtils.toLong before concatenation, so
            // FLOOR(-2.5) returns "-3" and FLOOR(7.9) returns "7", with no ".0" part.
            return "" + NumberUtils.toLong(Math.floor(values[0]));
        }
    }
}
