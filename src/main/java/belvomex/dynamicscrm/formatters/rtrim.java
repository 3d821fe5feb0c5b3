/*
 * Implements RTRIM by forwarding its single argument to a shared trimend formatter with no extra
 * parameters.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class rtrim extends function implements RSBFormatter 
{
	private static final trimend trimEndFormatter = new trimend();
	public String info() 
	{
		return "<rsb:info title='RTRIM(character_expression)' " +
			   "desc='Returns the character expression after it removes trailing blanks.'>" +
		       "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='character_expression' desc='The character expression.' req='true'/>" +
		       "<output desc='The character expression with no trailing blanks.'/></rsb:info>";
	}


	@Override
	public String format(String[] args) throws RSBException 
	{
		if(args.length != 1)
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
	
		// Only the argument count is validated here; a null or empty argument is passed through as
		// is, and its handling is up to trimend.
		return trimEndFormatter.format(args[0], new String[]{});
	}
}
