/*
 * Adds a number to a single attribute value. The attribute is parsed with 0.0 as its fallback. The
 * addend defaults to 1.0 and is taken from args[0] when present, again with 1.0 as the fallback.
 * The sum is rendered through StringUtils.doubleToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class add extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]' desc='Returns the sum of the numeric attribute value and the value specified by the parameter.'>" +
             Core.mathNamespace + 
             "<input name='value' desc='The numeric value to add to the specified attribute value. Default is 1.' default='1'/>" +
             "<output desc='Result of adding the specified parameter value to the attribute value.'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String input, String[] args) throws RSBException {
        double value = StringUtils.parseDoubleOr(input, 0.0);
        double what2Add = 1.0;

        // With null or empty args the default stays, so input "4" with no arguments gives 4 + 1 =
        // 5 before formatting; any arguments after the first are ignored.
        if (args != null && args.length > 0) what2Add = StringUtils.parseDoubleOr(args[0], 1.0);

        return StringUtils.doubleToString(value + what2Add);
    }

}
