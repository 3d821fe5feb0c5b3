package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.io.File;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Gets the file size for a specific path.
  */
public class getfilesize extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
	 */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the file size from the path represented by the attribute value.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The size of the file.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining the file size for the file located
     * at the specified path. The result is an unformatted long (Java) integer.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the file size as a string.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Empty input returns an empty string rather than "0".
        if (StringUtils.isEmpty(value))
            return "";

        File file = new File(value);

        // File.length is in bytes. It returns 0 for a missing path and is unspecified for a
        // directory, so "0" alone does not show that an empty file exists.
        return file.length() + "";
    }

}
