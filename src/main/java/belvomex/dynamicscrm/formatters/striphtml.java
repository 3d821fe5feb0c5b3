/*
 * Removes markup by cutting out text from a '<' to a '>', repeating until no such pair remains.
 * Other text is left untouched.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class striphtml extends SingleValueNotNullFormatter implements RSBFormatter {

	public String info() {
		return "<rsb:info title='[rss:attr | "+StringUtils.getClassName(this)+"()]' desc='Returns the string with any HTML markup removed.'>"+
		"<ns prefix=String         name=http://www.belvomex.com/formatters/string />"+
		"<output desc='Returns the original string with any HTML markup removed.'/>"+
		"</rsb:info>";
	}

    @Override
    public String format(String input, String[] parameters) throws RSBException
    {
        String source = input;
        if (source.length() > 0)
        {
            // Each pass takes the first '<' and the first '>' in the current text, so "<b>Hi</b>"
            // becomes "Hi</b>" and then "Hi".
            int tokenStart = source.indexOf('<');
            int tokenEnd = source.indexOf('>');
            
            // Stops when the first '>' comes before the first '<'. For example, "a > b <i>x</i>"
            // is returned unchanged.
            while (tokenStart >= 0 && tokenEnd > 0 && tokenEnd > tokenStart)
            {
                source = source.substring(0, tokenStart) + source.substring(tokenEnd + 1);
                tokenStart = source.indexOf('<');
                tokenEnd = source.indexOf('>');
            }
        }
        return source;
    }
}
