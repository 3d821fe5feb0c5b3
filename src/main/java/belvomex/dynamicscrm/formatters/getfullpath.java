package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Returns the full path for a given file or path name.
  * Returns the absolute path of the attribute value.
  */
public class getfullpath extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
    * RSBFormatter information which serves as a basic documentation for
    * an RSBFormatter.
	*/
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the absolute path for the specified path string.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The fully qualified location path.'/>" +

                "</rsb:info>";
    }

    /**
     * Constructs an absolute path from the specified path string and returns it.
     *
     * @param value the value to format,
     * @param args  additional arguments.
     * @return the absolute path for the specified path string.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input returns an empty string without calling the helper.
        if (StringUtils.isEmpty(value))
            return "";

        // The fullpath alias inherits this method unchanged, so any change here applies to both
        // names.
        return StringUtils.getAbsolutePath(value);
    }
}
