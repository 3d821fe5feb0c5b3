package belvomex.dynamicscrm.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class patindex extends function implements RSBFormatter {
    public String info() {
        return "<rsb:info title='PATINDEX(pattern, expression)' " +
                "desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'>" +
                "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
                "<input name='pattern' desc='The character expression that contains the sequence to be found. The wild card character % can be used only at the start or end of the expression.' req='true'/>" +
                "<input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/>" +
                "<output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        //validate params

        if (params[0] == null || params[0].length() <= 0) {
            return null;
        }


        //convert sql regular expression into java regex
        String sqlpattern = params[0];
        boolean endsWith = false;
        boolean startsWith = false;
        // These flags are used again in the loop below, where they tell the anchors added here
        // apart from a literal ^ or $ in the pattern.
        if (sqlpattern.startsWith("%")) startsWith = true;
        if (sqlpattern.endsWith("%")) endsWith = true;

        //remove startsWith/endsWith % chars
        String javapattern = null;
        // With % at both ends the pattern may match anywhere, so no anchor is added.
        if (startsWith && endsWith) {
            javapattern = sqlpattern.substring(1, sqlpattern.length() - 1);
        } else if (startsWith && !endsWith) {
            // A leading % alone means the rest must end the expression, so $ anchors it to the
            // end.
            javapattern = sqlpattern.substring(1) + "$";
        } else if (!startsWith && endsWith) {
            javapattern = "^" + sqlpattern.substring(0, sqlpattern.length() - 1);
        } else {
            // A pattern with no leading or trailing % is not searched, and the result is "0".
            return "0";
        }

        StringBuffer sb = new StringBuffer();

        //replace "_" wildcards with ".", keep [..] classes and the added anchors, quote the rest
        for (int i = 0; i < javapattern.length(); i++) {
            char c = javapattern.charAt(i);
            // close is the index of the next ']' after a '[', or -1, so a '[' with no ']' after it
            // is quoted.
            int close = c == '[' ? javapattern.indexOf(']', i + 1) : -1;
            if (c == '_') {
                sb.append(".");
            } else if (close > i) {
                sb.append(javapattern, i, close + 1);
                i = close;
            } else if ((c == '^' && i == 0 && !startsWith) || (c == '$' && i == javapattern.length() - 1 && !endsWith)) {
                sb.append(c);
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }

        javapattern = sb.toString();

        Pattern p = Pattern.compile(javapattern);

        Matcher m = p.matcher(params[1]);

        if (m.find()) {
            // For example, pattern "%b_" on "abc" becomes a quoted b followed by ".$", which
            // matches at index 1 and returns "2".
            return (m.start() + 1) + ""; //sql start index starts at 1 instead of zero
        } else {
            return "0";
        }
    }
}
