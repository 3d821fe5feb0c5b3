package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formats an HTML encoded string into one without escape codes.
  */
public class htmldecode extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
    * RSBFormatter information which serves as a basic documentation for
    * an RSBFormatter.
	*/
    public String info() {

        return "<rsb:info " +
                "title = '[rss:attr | htmldecode()]' " +
                "desc='Converts the attribute value to an HTML-decoded string.'>" +

                "<ns prefix=HTML             " +
                "name=http://www.belvomex.com/formatters/html />" +

                "<output desc='The result of HTML decoding.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by decoding any HTML encoding found in the value.
     *
     * @param value the value to decode.
     * @param args  additional arguments.
     * @return the decoded value.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input returns an empty string before decoding.
        if (StringUtils.isEmpty(value))
            return "";

        return StringUtils.unescapeHtml(value);
    }

}
