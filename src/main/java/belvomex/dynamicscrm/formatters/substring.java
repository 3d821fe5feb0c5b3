/*
 * Returns part of the attribute value from a zero-based index, optionally limited to a length.
 * Invalid or out-of-range arguments leave the value unchanged rather than failing.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class substring extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | substring(index[, length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter.'>"+
               "<ns prefix=String         name=http://www.belvomex.com/formatters/string />"+
               "<input name='index' desc='The index at which the substring starts.' required='true' />" +
               "<input name='length' desc='The length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/>" +
               "<output desc='The substring.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String input, String[] parameters) throws RSBException {
        // parameters must be non-null, because its length is read directly.
        if (parameters.length < 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        // The index is zero-based. Text that does not parse counts as 0, which returns the whole
        // value.
        int index = StringUtils.parseIntOr(parameters[0], 0);
        // -1 means "to the end". A missing, non-numeric or negative length therefore takes the
        // rest of the string.
        int length = (parameters.length > 1) ? StringUtils.parseIntOr(parameters[1], -1) : -1;
        // A negative index, or one at or past the end, returns the input unchanged instead of
        // throwing.
        if (index >= 0 && input.length() > index) {
            if (length < 0)
                input = input.substring(index);
            else
                input = input.substring(index, Math.min(input.length(), index + length));
        }
        return input;
    }
}
