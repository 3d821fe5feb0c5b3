/*
 * SQL-style POWER function. It takes exactly two numeric parameters, the base and the exponent,
 * and returns Math.pow of them as a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class power extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<input name='float_expression' desc='The float expression.' required='true' />" +
                "<input name='y' desc='The power to raise float_expression to.' required='true' />" +
                "<output desc='The value of the specified expression raised to the specified power.' xs:type='double'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        // Fewer or more than two parameters are rejected before any parsing.
        if (params.length != 2) {
            throw new RSBException("POWER", "You must set two parameters.");
        }

        double floatexpr;
        double power;

        // This one-element array is the out parameter for tryParseDouble. It is reused for both
        // parses, so each value is copied out before the next parse overwrites it.
        double[] dbl = new double[1];
        if (!NumberUtils.tryParseDouble(params[0], dbl)) {
            // The base must parse as a double, and failures are reported to failNumberCast under
            // the name POWER.
            NumberUtils.failNumberCast("POWER", params[0]);
        }
        floatexpr = dbl[0];

        if (!NumberUtils.tryParseDouble(params[1], dbl)) {
            NumberUtils.failNumberCast("POWER", params[1]);
        }
        power = dbl[0];

        // Double's string form is used: POWER(2, 10) gives "1024.0".
        return java.lang.Math.pow(floatexpr, power) + "";

    }

}
