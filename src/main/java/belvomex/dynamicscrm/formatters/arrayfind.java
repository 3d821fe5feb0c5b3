/*
 * Finds the 1-based position of the first element of the whole attribute array equal to args[0],
 * and returns -1 when none matches. The comparison is String.equals, so it is exact and
 * case-sensitive, and the position is rendered through StringUtils.intToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class arrayfind implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='[rss:attr | arrayfind(substring)]' desc='Returns the index at which the string is found in the attribute array. The index is 1 based.'>" +
             Core.stringNamespace + 
             "<input name='searchstring' desc='The string to search for in the original value.' required='true' />" +
             "<output desc='The index at which the string is found.  If the string is not found, -1 is returned.'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String[] input, String[] args) throws RSBException {
        // An empty args array raises RSBException; any arguments after the first are ignored.
        if (args.length < 1) throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        int i = 0;
        while (i < input.length) {
            // Null elements are skipped, so input [a, null, b] with argument b returns 3.
            if (input[i] != null && input[i].equals(args[0])) return StringUtils.intToString(i+1);
            i++;
        }
        return StringUtils.intToString(-1);
    }
    
}
