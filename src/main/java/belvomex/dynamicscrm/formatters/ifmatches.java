package belvomex.dynamicscrm.formatters;

import LanveZa.WildcardMatcher;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formats a string by matching it with another.
  */
public class ifmatches extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
     */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | ifmatches(value[, ifmatch][, ifnotmatch])]' " +
                "desc='Returns the second parameter if the attribute value matches the first parameter, otherwise the third.'>" +

                "<ns prefix=String         " +
                "name=http://www.belvomex.com/formatters/string />" +

                "<input name='value'      " +
                "desc='The value that will be compared with the attribute value.' " +
                "required='true' />" +

                "<input name='ifmatch'    " +
                "desc='The value returned if the attribute value matches with the parameter value.' " +
                "default='true'  />" +

                "<input name='ifnotmatch' " +
                "desc='The value returned if the attribute value does not match the parameter value.' " +
                "default='false' />" +

                "<output desc='The result of the match.'/>" +

                "</rsb:info>";
    }

    /**
     * Returns the second argument if the value matches the first argument,
     * otherwise the third.
     *
     * @param value the value to format.
     * @param args  the value to match, then the results on match and on mismatch.
     * @return the result of the match.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // These defaults apply when the second or third argument is omitted.
        String trueValue = "true";
        String falseValue = "false";

        // args must not be null and must carry the pattern; omitting it is an error rather than a
        // mismatch.
        if (args.length < 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");

        if (args.length > 1)
            trueValue = args[1];

        if (args.length > 2)
            falseValue = args[2];

        // args[0] is the wildcard pattern and the attribute value is the text tested against it.
        // Example: args {"x"} returns "true" or "false", and args {"x","Y","N"} returns "Y" or
        // "N".
        return WildcardMatcher.matches(value, args[0]) ? trueValue : falseValue;
    }
}
