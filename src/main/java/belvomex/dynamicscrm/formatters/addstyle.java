/*
 * Wraps a single attribute value in an HTML span element whose style attribute is args[0]. For
 * example, input Hi with style color:red yields Hi inside a span with style="color:red".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class addstyle extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(style)]' desc='Adds style to the string represented by the attribute value.'>" + 
             Core.htmlNamespace +
             "<input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' />" + 
             "<output desc='The string after the style was added.' />" + 
             "</rsb:info>";
    }

    @Override
    public String format(String input, String[] args) throws RSBException {
        // Only the first argument is used; an empty args array throws here, and the base class
        // rewraps the exception as an RSBException carrying the class name.
        if (args.length < 1) throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        return "<span style=\"" + args[0] + "\">" + input + "</span>";
    }

}
