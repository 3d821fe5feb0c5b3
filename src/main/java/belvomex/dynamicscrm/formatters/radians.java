/*
 * SQL-style RADIANS function. It parses the first parameter as an angle in degrees and returns the
 * converted value as a string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class radians extends function implements RSBFormatter {
    public String info() {
        return "<rsb:info title='RADIANS ( float_expression )' desc='Returns the angle in radians of the angle in degrees.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<input name='float_expression' desc='The degrees of the angle as a float expression.' required='true' />" +
                "<output desc='The angle in radians.' xs:type='double'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        // Only a missing parameter is rejected; any parameters after the first are ignored.
        if (params.length < 1) {
            throw new RSBException("RADIANS", "You must set one parameter.");
        }

        double doubleval;
        // A one-element array receives the parsed value from tryParseDouble; a failure is reported
        // to failNumberCast under RADIANS.
        double[] dbl = new double[1];
        if (!NumberUtils.tryParseDouble(params[0], dbl)) {
            NumberUtils.failNumberCast("RADIANS", params[0]);
        }

        doubleval = dbl[0];


        // NumberUtils.degToRad does the conversion, and concatenation produces Double's string
        // form.
        return NumberUtils.degToRad(doubleval) + "";

    }
}
