package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import java.io.File;
import java.util.Date;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formatter that obtains the file modification time of the path represented by
  * the attribute.
  */
public class getfilemtime extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
    * RSBFormatter information which serves as a basic documentation for
    * an RSBFormatter.
	*/
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the last modification time of the file represented by the attribute value.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The last modification time of a file.'/>" +

                "</rsb:info>";
    }

    /**
     * Returns the last modification time of the file as a sortable datetime string.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the file modification time.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input returns an empty string instead of being resolved as a File.
        if (StringUtils.isEmpty(value))
            return "";

        File file = new File(value);

        // File.lastModified returns 0 for a path that does not exist or cannot be read, so such a
        // path formats as the epoch instant rather than failing. The "s" specifier is the sortable
        // pattern.
        return (new DateTimeBuilder(new Date(file.lastModified()))).format("s");
    }
}
