/*
 * Evaluates FORMAT: it renders the first argument with the pattern in the second and picks the
 * reading by trial. The value is tried first as a date through DateTimeBuilder, then as a number
 * through DecimalFormat, and otherwise it is returned unchanged.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class format extends function implements RSBFormatter {
    public format() {
    }

    public String info() {
        return "<rsb:info title='FORMAT(value, format)' desc='Returns the value formatted with the specified format.'>" + "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" + "<input name='value' desc='The string to format.' req='true' />" + "<input name='format' desc='The string specifying the syntax of the date format.' req='true'/>" + "<output desc='The formatted string.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        // Exactly two arguments are required, and a null array gets the same error message.
        if (args != null && args.length == 2) {
            String value = args[0];
            String pattern = args[1];

            // Try the value as a date first, then as a number; otherwise return it unchanged
            try {
                return DateTimeBuilder.parse(value).format(pattern);
            } catch (Exception e) {
                try {
                    // NumberFormat.getNumberInstance uses the default locale, so grouping and
                    // decimal separators in the value follow that locale. parse stops at the first
                    // character it cannot use rather than rejecting the whole text.
                    Number number = NumberFormat.getNumberInstance().parse(value);
                    // For example, once date parsing has failed, value "1234.5" with pattern
                    // "#,##0.00" gives "1,234.50" in an English locale.
                    return (new DecimalFormat(pattern)).format(number);
                } catch (Exception e1) {
                    // An invalid DecimalFormat pattern also ends up here, so the value comes back
                    // unchanged instead of an error.
                    return value;
                }
            }
        } else {
            throw new RSBException(StringUtils.getClassName(this), "You must set two parameters.");
        }
    }
}
