/*
 * Logical AND of a single attribute value and args[0]. Each side is read as a boolean through
 * parseBooleanOr with false as its fallback, and the result is Core.trueValue or Core.falseValue.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class and extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='[rss:attr | add(value)]' desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'>" +
             Core.mathNamespace + 
             "<input name='value' desc='The boolean value to compare by.' required='true' />" +
             "<output desc='The binary AND of the two inputs.'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String input, String[] args) throws RSBException {
        if (args.length < 1) throw new RSBException(StringUtils.getClassName(this), "You must provide one parameter.");
        try {
          // This is a short circuit: an input that reads as false returns false without looking at
          // args[0], and an exception while parsing also yields false rather than an error.
          if (!StringUtils.parseBooleanOr(input, false)) return Core.falseValue;
        } catch (Exception e) { return Core.falseValue; }
        try {
          // This is reached only when the input reads as true, so the result is simply the
          // parameter's boolean reading.
          if (StringUtils.parseBooleanOr(args[0], false)) return Core.trueValue;
          else return Core.falseValue;
        } catch (Exception e) { return Core.falseValue; }
    }

}
