/*
 * Subtracts a numeric parameter, 1 by default, from the numeric attribute value. The result is
 * formatted with StringUtils.doubleToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class subtract extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | "+StringUtils.getClassName(this)+"([value])]' desc='Returns the difference between the numeric attribute value and the value specified by the parameter.'>"+
               "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />"+
               "<input name='value' desc='The numeric value to subtract the attribute value by.' default='1' />"+
               "<output desc='Result of subtracting the specified parameter value from the attribute value .'/>"+
               "</rsb:info>";
    }

    @Override
    public String format(String input, String[] parameters) throws RSBException
    {
        // Without a parameter, the value is decremented by one.
        double sub = 1.0;

        // A parameter that does not parse also falls back to 1, not 0.
        if (parameters != null && parameters.length > 0)
            sub = StringUtils.parseDoubleOr(parameters[0], 1.0);

        // Input that does not parse counts as 0.0. For example, "10" with ["2.5"] computes 7.5,
        // and "abc" with no parameter computes -1.0.
        return StringUtils.doubleToString(StringUtils.parseDoubleOr(input, 0.0) - sub);

    }

}
