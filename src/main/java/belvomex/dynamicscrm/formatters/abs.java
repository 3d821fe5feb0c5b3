/*
 * Returns the absolute value of a single attribute value as text. Through
 * SingleValueNotNullFormatter, an array input must hold exactly one non-null value, and any
 * failure is rewrapped as RSBException under the class name. The value is parsed with 0.0 as
 * parseDoubleOr's fallback, then Math.abs is applied and the result is rendered by
 * StringUtils.doubleToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class abs extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns the absolute value of the numeric attribute value.'>" +
             Core.mathNamespace + 
             "<output desc='The absolute value of the specified attribute value.'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String input, String[] args) throws RSBException {
        return StringUtils.doubleToString(Math.abs(StringUtils.parseDoubleOr(input, 0.0)));
    }

}
