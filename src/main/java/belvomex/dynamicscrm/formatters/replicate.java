/*
 * Implements REPLICATE by appending the first argument to a buffer as many times as the parsed
 * count, e.g. ("ab", "3") gives "ababab".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class replicate extends function implements RSBFormatter
{

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return "<rsb:info title='REPLICATE ( string_expression ,integer_expression ) ' " +
		       "desc='Repeats the string value the specified number of times.'>" +
		       "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='string_expression' desc='The string to replicate.' req='true' />" +
		       "<input name='integer_expression' desc='The repeat count.' req='true' />" +
		       "<output desc='The replicated string.'/></rsb:info>";
	}
	

	@Override
	public String format(String[] args) throws RSBException
	{
		// The argument count is checked before any argument is read, so a wrong count fails even
		// when the string is null.
		if(args.length != 2)
			throw new RSBException(StringUtils.getClassName(this), "You must set two parameters.");
		if(args[0] == null)
			return "";
		
		int cnt = 0;
		try
		{
			cnt = Integer.parseInt(args[1]);
		}catch(Exception e)
		{
			throw new RSBException("replicate", "You must provide a positive number for the repeat count.");
		}

		// A zero or negative count yields null, not an empty string, unlike the null-input case
		// above, which yields "".
		if(cnt < 1)
			return null;
		
		StringBuffer result = new StringBuffer();
		String value = args[0];
		for(int i = cnt ; i > 0 ; i--)
		{
			result.append(value);
		}
		return result.toString();
	}
}
