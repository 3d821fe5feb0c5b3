package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Formatter that obtains the file extension for a given file path.
  */
public class getfileext extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
   * RSBFormatter information which serves as a basic documentation for
   * an RSBFormatter.
	*/
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the file extension from the path represented by the attribute value.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining the file extension for the file
     * name specified by the the given string value.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the file extension for a given file name.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        if (StringUtils.isEmpty(value))
            return "";

        // The extension is taken from the file name alone, so a period in a directory name never
        // counts. A directory path gives an empty name and therefore no extension.
        String fileName = (new getfilename()).format(value, null);
        int lastPeriod = fileName.lastIndexOf('.');

        if (lastPeriod < 0)
            return "";

        // The period is kept, and only the last one counts. Example: "archive.tar.gz" gives ".gz",
        // and "name." gives ".".
        return fileName.substring(lastPeriod);
    }
}
