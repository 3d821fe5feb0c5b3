package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Returns the directory name from the path represented by the specified
  * attribute value.
  */
public class getdirname extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
    * RSBFormatter information which serves as a basic documentation for
    * an RSBFormatter.
	*/
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the directory name from the path " +
                "represented by the attribute value.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The directory name.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining the directory name from the path
     * represented by the specified value.
     *
     * @param value the current value.
     * @param args  the arguments.
     * @return the directory portion of the given value.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        // Null or empty input returns an empty string before the path helper is consulted.
        if (StringUtils.isEmpty(value))
            return "";

        try{
            return StringUtils.getParentDirectory(value);
        } catch (Exception e) {
            // Fallback when the helper throws. Backslash and forward slash both count as
            // separators, so mixed paths are cut at whichever comes last. Example: "a/b\c.txt"
            // gives "a/b".
            int lastSlash = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
            String dirName = value;
            // With no separator at all, the whole value is returned unchanged.
            if (lastSlash >= 0)
                dirName = value.substring(0, lastSlash);

            // A bare "." or ".." left after trimming yields an empty string.
            if (dirName.equals("..") || dirName.equals("."))
                dirName = "";

            return dirName;
        }
    }
}
