/*
 * Exposes a three-argument REPLACE by delegating to the replace formatter, with the first argument
 * as the attribute value and the other two as the pattern and replacement. A null in any argument
 * yields null without delegating; for example ("a-b", "-", "+") gives "a+b".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class replace2 extends function implements RSBFormatter
{
	/**
	 * One shared instance serves every call and gets a fresh two-element array, so no hex flag is
	 * ever passed; an empty pattern makes it return the replacement alone.
	 */
	private static final replace replaceFormatter = new replace();
	
	/*
	 * (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return  "<rsb:info title='REPLACE(string_expression, string_pattern, string_replacement)' " +
		        "desc='Replaces all occurrences of a string with another string.'>" +
		        "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
		        "<input name='string_expression' desc='The string expression to be searched. Can be a character or binary data type.' req='true' />" +
		        "<input name='string_pattern' desc='The substring to be found. Cannot be an empty string.' req='true'/>" +
		        "<input name='string_replacement' desc='The replacement string.' req='true'/>" +
		        "<output desc='The new string.'/>" +
		        "</rsb:info>";
	}


	@Override
	public String format(String[] args) throws RSBException
	{
		if ((args != null) && (args.length == 3))
		{
			if((args[0] == null) || (args[1] == null) || (args[2] == null))
				return null;
			else 
				return replaceFormatter.format(args[0], new String[]{args[1],args[2]});
		}
		else  
			throw new RSBException(StringUtils.getClassName(this), "You must set three parameters.");
	}
}
