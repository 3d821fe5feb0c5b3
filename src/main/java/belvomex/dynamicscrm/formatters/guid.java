package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.Date;
import java.util.Random;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Attribute formatter that creates a new GUID.
 */
public class guid extends SingleValueFormatter
        implements RSBFormatter {

    /**
     * Created on first use and shared by every instance of this formatter.
     */
    private static Random random;


	/*
     * RSBFormatter information which serves as a basic documentation for
	 * an RSBFormatter.
	 */
    public String info() {

        return "<rsb:info title='[rss:attr | guid([printslashes])]' " +
                "desc='Returns a new GUID.  If true is specified as a parameter, " +
                "the slashes will be included.'>" +

                "<ns prefix=Miscellaneous    " +
                "name=http://www.belvomex.com/formatters/misc />" +

                "<input name='printslashes' " +
                "desc='Whether to include slashes in the new GUID.' " +
                "default='False'/>" +

                "<output desc='The new GUID.'/>" +

                "</rsb:info>";
    }

	/**
     * GUID creator.
	 *
	 * @param _attrValue    the attribute value
	 * @param _arg          array containing a boolean value for slashes, or null.
	 * @return a newly created GUID.
	 */
    @Override
    public String format(String _attrValue, String[] _arg)
            throws RSBException {

        boolean printSlashes = false;

        // A missing argument leaves the dashes out; parseBooleanOr falls back to false.
        if (_arg != null && _arg.length > 0)
            printSlashes = StringUtils.parseBooleanOr(_arg[0], false);

        String guid = generateGuid();

        // Stripping the dashes leaves 32 hex digits.
        if (!printSlashes)
            guid = guid.replaceAll("-", "");

        return guid;
    }

    // Builds eight 4-digit hex groups, with dashes after groups 2 to 5
    private static String generateGuid() {
        // Seeded from the current time in milliseconds.
        if (random == null)
            random = new Random((new Date()).getTime());

        String guid = "";
        for (int i = 0; i < 8; i++) {
            // nextInt(0xffff + 1) returns 0 to 65535 inclusive, so the hex text has at most four
            // digits.
            String str = Integer.toHexString(random.nextInt (0xffff + 1));

            // Left-pads with zeros so that every group is exactly four characters; for example,
            // "a3" becomes "00a3".
            while(str.length() < 4)
                str = "0".concat(str);
            guid += str;
            // These positions produce the 8-4-4-4-12 layout, 36 characters in all.
            if(i == 1 || i == 2 || i == 3 || i == 4)
                guid += "-";
        }

        return guid;
    }
}
