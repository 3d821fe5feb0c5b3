/*
 * Raises the numeric attribute value to the power given by the first parameter, and squares it by
 * default.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class pow extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]' " +
                "desc='Returns the numeric attribute value raised to the power specified by the parameter value.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='Power to raise the attribute value to.' default='2' />" +
                "<output desc='Result of raising the attribute value to the specified power.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        double power = 2;
        double num;
        if( params != null && params.length > 0 ) {
            // An exponent that cannot be parsed falls back to 2, the same as when no parameter is
            // given.
            power = StringUtils.parseDoubleOr(params[0], 2);
        }

        // A non-numeric attribute value falls back to 0, so "abc" with exponent 3 gives
        // Math.pow(0, 3) = 0.
        num = StringUtils.parseDoubleOr(val, 0);

        // Example: value 3 with parameter 4 gives Math.pow(3, 4) = 81.0, which doubleToString then
        // formats.
        return StringUtils.doubleToString(java.lang.Math.pow(num, power));
    }
}
