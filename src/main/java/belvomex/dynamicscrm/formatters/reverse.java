/*
 * Implements REVERSE by copying the single argument into a StringBuffer and reversing it, so "abc"
 * becomes "cba"; a null argument passes through as null.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class reverse extends function implements RSBFormatter 
{
	public String info() 
	{
		return "<rsb:info title='REVERSE ( string_expression )' " +
		       "desc='Returns the reverse order of the string expression.'>" +
		       "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='string_expression' desc='The string.' required='true' />" +
		       "<output desc='The reversed string.'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException 
	{
		if(args.length != 1)
			throw new RSBException("reverse", "You must set one parameter.");
		if(args[0] == null)
			return null;
		
		StringBuffer buff = new StringBuffer(args[0]);
		// StringBuffer.reverse keeps surrogate pairs together, so characters outside the Basic
		// Multilingual Plane are not split apart.
		return buff.reverse().toString();
	}
}
