/*
 * Formats the numeric attribute value as a US-locale percentage with a configurable number of
 * decimal places, two by default.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class percentage extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | percentage([count])]' desc='Returns the numeric value formatted as a percentage.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='count' desc='Indicates how many places to the right of the decimal are displayed.' default='2'/>" +
                "<output desc='The original value formated as a percentage.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        int places = 2;

        if( params != null && params.length > 0 ) {
            // parseIntOr receives the current default as its fallback, so a place count that
            // cannot be parsed keeps two.
            places = StringUtils.parseIntOr(params[0], places);
        }

        // The value is read as a fraction, so 0.1234 with two places prints as "12.34%".
        // Non-numeric input falls back to 0 and prints "0.00%".
        double amt = StringUtils.parseDoubleOr(val, 0);
        NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);

        // A negative place count leaves the percent format's own fraction-digit settings
        // untouched.
        if (places >= 0){
            nf.setMaximumFractionDigits(places);
            nf.setMinimumFractionDigits(places);
        }

        return nf.format(amt);
    }
}
