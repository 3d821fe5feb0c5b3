package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.io.File;
import java.io.IOException;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Both inputs are ignored; the result depends only on the working directory of the process.
 */
public class getcwd implements RSBFormatter {
    public String info() {
        return "<rsb:info title='[rss:attr | getcwd()]' " +
                "desc='Returns the current working directory.'>" +

                "<ns prefix='Path'           " +
                "name=http://www.belvomex.com/formatters/path />" +
                "<output desc='The current working directory.'/>" +

                "</rsb:info>";
    }

    /**
     * Formats a given string value by obtaining the current working directory.
     *
     * @param value the value to format.
     * @param args  additional arguments.
     * @return the current working directory.
     */
    public String format(String[] value, String[] args)
            throws RSBException {
        
        try {
            // The canonical form of "." is the working directory with relative segments resolved,
            // so the same directory always gives the same text.
            return (new File(".").getCanonicalPath());
            
        } catch (IOException e) {
            // Canonicalisation reads the file system and can throw IOException, which is rethrown
            // as an RSBException naming this class.
            throw new RSBException(StringUtils.getClassName(this),
                    "Could not get current directory: " +
                            StringUtils.getExceptionMessage(e));
        }
    }

}
