/*
 * Implements SUBSTRING with a one-based start and a required length. Starts below 1 are clamped to
 * the first character. A start past the end gives an empty string. A null source gives null.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class substring2 extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='SUBSTRING(expression,start,length)' desc='Returns the part of the string with the specified length; starts at the specified index.'>"+
               "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />"+
               "<input name='expression' desc='The character string.' req='true' />" +
               "<input name='start' desc='The positive integer that specifies the start index of characters to return.' req='true'/>" +
               "<input name='length' desc='The positive integer that specifies how many characters will be returned.' req='true'/>" +
               "<output desc='The part of the string.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(final String[] parameters) throws RSBException
    {
        // Exactly three arguments are required.
        if (parameters == null || parameters.length != 3)
            throw new RSBException(StringUtils.getClassName(this), "You must set three parameters.");

        // A null source yields null, before the start and length are parsed.
        if (parameters[0] == null)
            return null;

        String source = parameters[0];

        int offset = -1;
        try {
            // Converts the one-based start to an offset. A start that does not parse is treated
            // like one below 1.
            offset = Integer.parseInt(parameters[1]) - 1;
        } catch(Exception e) {
            offset = -1;
        }
        // Starts of 0, negative or non-numeric all begin at the first character.
        // SUBSTRING("abcdef", 0, 3) gives "abc".
        if (offset < 0)
            offset = 0;
        // Checked before the length, so a start past the end returns "" even when the length is
        // invalid.
        if (offset >= source.length())
            return "";

        int len = -1;
        try {
            len = Integer.parseInt(parameters[2]);
        } catch(Exception e) {
            len = -1;
        }
        // A length that is negative or does not parse throws. Zero gives "".
        if (len < 0)
            throw new RSBException(StringUtils.getClassName(this), "You must specify a positive number for the length.");

        // The end is capped at the string length. SUBSTRING("abcdef", 2, 3) reads offsets 1 to 3
        // and gives "bcd".
        return source.substring(offset, Math.min(source.length(), offset + len));
    }

}
