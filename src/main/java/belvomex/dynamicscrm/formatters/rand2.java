/*
 * SQL-style RAND function that returns a pseudorandom double as a string. The value comes from
 * NumberUtils, either unseeded or from an integer seed given as the first parameter.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class rand2 extends function implements RSBFormatter {
    public String info() {
        return "<rsb:info title='RAND ( [ seed ] )' desc='Returns a pseudorandom float value from 0 through 1, exclusive.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<input name='seed' desc='The optional integer expression that specifies the seed value. If seed is not specified, a seed value at random will be assigned.' />" +
                "<output desc='The random number generated.' xs:type='double'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] params) throws RSBException {
        int seed;
        // With no parameters no seed is parsed, and randomNow supplies the value.
        if (params.length == 0) {
            return NumberUtils.randomNow() + "";
        } else {
            int[] i = new int[1];
            // The seed must parse as an int through the one-element out array. Failures are
            // reported to failIntCast under RAND.
            if (!NumberUtils.tryParseInt(params[0], i)) {
                NumberUtils.failIntCast("RAND", params[0]);
            }
            seed = i[0];
            // Only the first parameter is read; any further parameters are ignored.
            return NumberUtils.randomFromSeed(seed) + "";
        }
    }
}
