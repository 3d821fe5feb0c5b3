package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formats a string into HTML encoding.
  */
public class htmlencode
        extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
      * RSBFormatter information which serves as a basic documentation for
      * an RSBFormatter.
	 */
    public String info() {

        return "<rsb:info " +
                "title = '[rss:attr | htmlencode()]' " +
                "desc='Converts the attribute value to an HTML-encoded string.'>" +

                "<ns prefix=HTML             " +
                "name=http://www.belvomex.com/formatters/html " +
                "/>" +

                "<input name='escapespaces' " +
                "desc='Whether or not to encode spaces in the value. " +
                "The default value is false.'>" +

                "<output desc='The result of HTML encoding.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by HTML encoding it.
     *
     * @param value Attribute value
     * @param args  additional arguments; the first one tells whether to encode spaces.
     * @return Result value.
     */
    @Override
    public String format(String value, String[] args) {

        // Null or empty input returns an empty string before encoding.
        if (StringUtils.isEmpty(value))
            return "";

        // Only the first argument is read. Spaces are escaped only when it equals "true", ignoring
        // case; any other text leaves spaces alone.
        if (args != null && args.length > 0)
            return StringUtils.escapeHtml(value, args[0].toLowerCase().equals("true"));

        return StringUtils.escapeHtml(value, false);
    }

}
