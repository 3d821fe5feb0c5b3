/*
 * Returns the square root of the attribute value, parsed as a double and formatted back by
 * StringUtils.doubleToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sqrt extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | "+StringUtils.getClassName(this)+"()]' desc='Returns the square root of the numeric attribute value.'>"+
               "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />"+
               "<output desc='The square root of the attribute value.'/>"+
               "</rsb:info>";
    }

    @Override
    public String format(String input, String[] parameters) throws RSBException
    {
        // Input that does not parse counts as 0.0, so it yields the root of zero. A negative
        // number makes Math.sqrt return NaN, which is then passed to the formatter.
        return StringUtils.doubleToString(Math.sqrt(StringUtils.parseDoubleOr(input, 0.0)));
    }

}
