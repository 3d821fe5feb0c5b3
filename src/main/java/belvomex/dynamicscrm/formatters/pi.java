/*
 * Returns the constant Math.PI as a string and accepts no parameters.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class pi extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<output desc='The constant value of pi.' xs:type='double'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        if (params.length != 0) {
            // Any parameter count other than zero raises an RSBException.
            throw new RSBException("LOG", "No parameters are not accepted.");
        }

        // Concatenation uses Double's string form, giving "3.141592653589793".
        return java.lang.Math.PI + "";

    }

}
