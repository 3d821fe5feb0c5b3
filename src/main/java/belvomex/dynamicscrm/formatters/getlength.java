package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formatter that gets the number of characters in the specified value.
  */
public class getlength extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
	 */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | getlength()]' " +
                "desc='Returns the number of characters in the attribute value.'>" +

                "<ns prefix=String         " +
                "name=http://www.belvomex.com/formatters/string />" +

                "<output desc='The number of characters.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining the number of characters in the
     * value.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the number of characters in the value.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input yields "0", unlike the path formatters, which return an empty
        // string.
        if (StringUtils.isEmpty(value))
            return StringUtils.intToString(0);

        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane, such as an emoji, counts as 2.
        return StringUtils.intToString(value.length());
    }
}
