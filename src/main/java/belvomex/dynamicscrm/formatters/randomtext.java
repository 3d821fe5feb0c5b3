/*
 * Builds a string of random digits and letters whose length comes from the single parameter, 8 by
 * default. The attribute value is ignored. The kind of character at each position follows a fixed
 * pattern, so only the chosen digits and letters vary.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.Random;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Returns a string of random text for the specified length.
 */
public class randomtext extends SingleValueFormatter implements RSBFormatter {


    /**
     * A single static generator is shared by all instances.
     */
    private final static Random generator = new Random();

    public String info() {
        return "<rsb:info title='[ rss:attr | randomtext([count])]' " +
                "desc='Returns random text for the specified amount of characters. " +
                "If empty, the default is 8.'>" +
                "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />" +
                "<input name='count' desc='The number of characters to return. The default is 8.' default='8'/>" +
                "<output desc='The random text.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        int count = 8;
        // The count is read only when exactly one parameter is given; zero, two or more parameters
        // keep 8.
        if (params.length == 1) {
            try {
                count = StringUtils.parseIntOr(params[0], 8);
            } catch (Exception e) {
                //don't care
            }
        }


        int cur = 0;
        String str = "";
        while (cur < count) {
            // Even positions get a digit, odd positions divisible by 3 get an uppercase letter,
            // and other odd positions get a lowercase letter. Eight characters therefore run
            // digit, lower, digit, upper, digit, lower, digit, lower. A count of zero or less
            // gives an empty string.
            if (cur % 2 == 0) {
                str += (char) (48 + generator.nextInt(10));
            } else if (cur % 3 == 0) {
                str += (char) (65 + generator.nextInt(26));
            } else {
                str += (char) (97 + generator.nextInt(26));
            }

            cur++;
        }

        return str;
    }
}
