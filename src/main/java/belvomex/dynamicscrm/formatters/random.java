/*
 * Returns a random integer below a limit given by the first parameter, or below 100 by default.
 * The attribute value is not used.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.Random;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class random extends SingleValueFormatter implements RSBFormatter {

    /**
     * One static generator is shared by all instances, including instances of subclasses such as
     * rand.
     */
    private final static Random generator = new Random();

    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]' " +
                "desc='Returns a random integer between 0 and the parameter value.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='The value that limits the highest possible random integer.' default='100' />" +
                "<output desc='A random integer between 0 and the specified value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        int maxvalue = 100;

        if (params != null && params.length > 0) {
            // A limit that cannot be parsed keeps the default of 100.
            maxvalue = StringUtils.parseIntOr(params[0], maxvalue);
        }

        // nextInt excludes its bound, so the default gives 0 through 99. A limit of zero or less
        // makes nextInt throw IllegalArgumentException.
        return StringUtils.intToString(generator.nextInt(maxvalue));
    }
}
