package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.io.File;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * Returns the file name of the path represented by the specified attribute
  * value.
  */
public class getfilename extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
        * RSBFormatter information which serves as a basic documentation for
        * an RSBFormatter.
        */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Returns the file name from the path represented by the attribute value.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +

                "<output desc='The name of the file including the file extension.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining just the file name from the path
     * represented by the specified string value.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the just the file name.
     */
    @Override
    public String format(String value, String[] args) throws RSBException {

        try {
            // An existing directory returns an empty string, not the directory's own name.
            if (StringUtils.isEmpty(value) || StringUtils.isDirectory(value))
                return "";

            return (new File(value)).getName();
        } catch (Exception e) {
            // Fallback when the checks above throw. The text after the last backslash or forward
            // slash is returned. Example: "C:\dir/file.txt" gives "file.txt".
            int lastSlash = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
            String fileName = value;
            if (lastSlash >= 0)
                fileName = value.substring(lastSlash + 1);

            // "." and ".." are not treated as file names.
            if (fileName.equals("..") || fileName.equals("."))
                fileName = "";

            return fileName;
        }
    }
}
