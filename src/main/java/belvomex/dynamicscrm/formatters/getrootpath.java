package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Returns the root path of the string specified.
  */
public class getrootpath extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
        * RSBFormatter information which serves as a basic documentation for
        * an RSBFormatter.
        */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the root directory for the specified path string.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The root directory path.'/>" +

                "</rsb:info>";
    }

    /**
     * Returns a string from the specified path string containing the root
     * directory, if any, as specified by the input argument.
     *
     * @param value the value to format,
     * @param args  additional arguments.
     * @return the root directory of the specified path string.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input returns an empty string without calling the helper.
        if (StringUtils.isEmpty(value))
            return "";

        // The arguments are ignored; only the attribute value reaches getRootPath.
        return StringUtils.getRootPath(value);
    }

}
