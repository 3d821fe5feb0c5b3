/*
 * Wraps each whole-word, case-insensitive match of the keyword argument in a yellow background
 * span and returns the changed value.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.regex.Matcher;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Adds background color to occurences of specified keyword
  */
public class highlightword extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
     */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "(keyword)]' " +
                "desc='Highlights occurences of the specified keyword for easier viewing.'>" +

                "<ns prefix=HTML             " +
                "name=http://www.belvomex.com/formatters/html />" +

                "<input name='keyword' desc='The keyword to highlight.' required='true'/>" +

                "<output desc='The highlighted HTML string.' />" +

                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // The keyword is required, so an empty argument array raises an RSBException.
        if (args.length < 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

        if (StringUtils.isEmpty(args[0]))
            return value;

        // The span holds the keyword as the caller gave it, not the text that matched. For
        // example, keyword "cat" on "Cat sat" gives the span text "cat".
        String highlightedWord = "<span style='background-color:FFFF00'>" + args[0] + "</span>";

        // The pattern "\b" anchors the match to word boundaries, and "(?i)" ignores case.
        // Matcher.quoteReplacement stops "$" or "\" in the keyword from being read as group
        // references.
        return value.replaceAll("\\b(?i)" + StringUtils.quoteRegex(args[0]) + "\\b",
                Matcher.quoteReplacement(highlightedWord));
    }
}
