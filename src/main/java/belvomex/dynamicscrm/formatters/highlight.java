/*
 * Publishes info metadata for a script colorizer, but its format method throws an RSBException for
 * every input.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
  * RSBScript formatter; colors it for easy reading.
  */
public class highlight extends SingleValueNotNullFormatter
        implements RSBFormatter {

    /*
       * RSBFormatter information which serves as a basic documentation for
       * an RSBFormatter.
	*/
    public String info() {

        // The title comes from the runtime class name, so a subclass would show its own name.
        return "<rsb:info " +
                "title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
                "desc='Colorizes RSBScript for easier viewing.'>" +

                "<ns prefix=HTML             " +
                "name=http://www.belvomex.com/formatters/html />" +

                "<output desc='The colorized HTML string.' />" +

                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // Every call ends here, including an empty value, so callers get an RSBException tagged
        // with this class name instead of a string.
        throw new RSBException(StringUtils.getClassName(this), "Not support this formatter.");
    }
}
