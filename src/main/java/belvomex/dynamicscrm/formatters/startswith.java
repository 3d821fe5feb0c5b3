/*
 * Tests whether the attribute value begins with a given prefix. It returns caller-supplied texts
 * for the true and false outcomes, or "true" and "false" when those are not given.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class startswith extends SingleValueNotNullFormatter implements RSBFormatter
{

	public String info()
	{
		return "<rsb:info title='[rss:attr | startswith(substring[, iftrue][, iffalse])]' desc='Determines whether the attribute values starts with the specified parameter.'>"+
		    "<ns prefix=String         name=http://www.belvomex.com/formatters/string />"+
			"<input name='substring' desc='The string expected at the begining.' required='true' />" +
			"<input name='iftrue' desc='The value returned if the attribute value starts with the parameter value.' default= 'true' />" +
			"<input name='iffalse' desc='The value returned if the attribute value does not start with the parameter value.' default= 'false' />" +
			"<output desc='The string true/false or iftrue/iffalse as described.'/>" +
			"</rsb:info>";
	}
	
	
    @Override
    public String format(String input, String[] parameters) throws RSBException
    {
        // parameters must be non-null here because its length is read before the later null
        // checks.
        if (parameters.length < 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        
        // The second and third parameters replace the default results, so ["He", "yes", "no"] on
        // "Hello" gives "yes".
        String t = (parameters != null && parameters.length > 1) ? parameters[1] : "true";
        String f = (parameters != null && parameters.length > 2) ? parameters[2] : "false";
        // The comparison is case-sensitive and exact. An empty prefix matches every input.
        return input.startsWith(parameters[0]) ? t : f;
    }
}
