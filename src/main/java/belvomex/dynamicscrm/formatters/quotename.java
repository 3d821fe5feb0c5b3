/*
 * Wraps the first parameter in SQL Server-style delimiters, and an optional second parameter
 * chooses the delimiter. Brackets are the default. Each occurrence of the closing delimiter inside
 * the string is doubled so that the result stays a single delimited identifier.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class quotename extends function implements RSBFormatter {

    public String info() {
        return "<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.'>" +
                "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
                "<input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' />" +
                "<input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' />" +
                "<output desc='The quoted string.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        if (params.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        }

        if (params.length > 2) {
            throw new RSBException(StringUtils.getClassName(this), "You can set at most two parameters.");
        }

        // Null, empty or longer-than-128-character input yields null instead of an error.
        if (params[0] == null || params[0].length() <= 0 || params[0].length() > 128) {
            return null;
        }

        String val = params[0];

        char quoteChar;

        // Only the first character of the second parameter is used. A null or empty second
        // parameter falls back to brackets.
        if( params.length > 1 && (params[1] != null && params[1].length() > 0) ) {
            quoteChar = params[1].charAt(0);
        } else {
            quoteChar = ']';
        }

        // An opening bracket is normalised to the closing one, so "[" and "]" both produce bracket
        // quoting.
        if (quoteChar == '[') quoteChar = ']';

        StringBuffer sb = new StringBuffer();
        // Brackets are the one asymmetric pair and open with "[" and close with "]". Any other
        // delimiter, such as a single or double quote, both opens and closes with itself.
        if (quoteChar == ']') {
            sb.append('[');
        } else {
            sb.append(quoteChar);
        }

        char c;
        //loop through the characters and make sure each one of the closing delimiter is doubled-up
        for (int i = 0; i < val.length(); i++) {
            c = val.charAt(i);
            // Only the closing delimiter is doubled: "a]b" becomes "[a]]b]", and "it's" quoted
            // with ' becomes "'it''s'".
            if (c == quoteChar) {
                sb.append(c).append(c);
            } else {
                sb.append(c);
            }
        }

        // The closing delimiter is appended after the loop, so the output is always two characters
        // longer than the input plus the number of doubled characters.
        sb.append(quoteChar);

        return sb.toString();
    }
}
