package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class remove extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | remove(index[, count])]' desc='Deletes the characters from the attribute value; begins at the index specified by the first parameter.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='index' desc='The position to begin deleting the characters .' required='true' />" +
                "<input name='count' desc='The number of characters to delete. If not provided all characters starting from specified index will be deleted.'  />" +
                "<output desc='The string that represents the attribute value after the specified number of characters has been deleted.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        int start;
        int len;

        if( params.length < 1 ) throw new RSBException( StringUtils.getClassName(this), "You must set at least one parameter." );

        if( StringUtils.isEmpty(val) ) return "";

        // A negative or unparsable index counts as 0.
        start = Math.max(StringUtils.parseIntOr(params[0], 0), 0);

        //if start position is greater than or equal to input value, then return input value
        if( start >= val.length() ) return val;

        //if no length was specified, set the character length to that of the string - thus return all characters in the string.
        len = params.length > 1 ? StringUtils.parseIntOr(params[1], val.length()) : val.length();

        // A zero or negative count removes nothing. An unparsable count falls back to the full
        // length, removing everything from start.
        if( len <= 0 ) return val;

        // The end is capped at the length, so an oversized count removes to the end. Example:
        // "abcdef" with 1, 2 gives "adef".
        return val.substring(0, start) + val.substring(Math.min(val.length(), start + len), val.length());

    }
}
