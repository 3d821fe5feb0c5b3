/*
 * Joins every value of a multi-valued attribute into one string. Values are separated by the first
 * parameter, or by a comma when none is given. Unlike the single-value formatters, it receives the
 * whole values array directly.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Used to print out the contents of a value array.
 */
public class print implements RSBFormatter {
    public String info() {
        return "<rsb:info title='[rss:attr | print([delim])]' desc='Returns a string with all the values of the attribute concatenated using the specified delimiter.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='delim' desc='Delimiter to separate values with' default=','/>" +
                "<output desc='The concatenated values.'/>" +
                "</rsb:info>";
    }

    public String format(String[] values, String[] params) throws RSBException {
        // A null or empty value array is an error rather than an empty result.
        if(values == null || values.length < 1)
            throw new RSBException(StringUtils.getClassName(this), "Attribute value is required.");

        String sep = ",";
        if( params != null && params.length > 0 ) {
            sep = params[0];
        }

        String current = "";
        for (int i = 0; i < values.length; i++) {

            // The separator is left off after the last element, so a, b, c with ";" give "a;b;c".
            // A null element is written as "null".
            current += values[i] + (i == values.length-1 ? "" : sep);

        }

        return current;
    }
}
