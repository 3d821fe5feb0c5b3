/*
 * Implements a one-argument string function that returns its only argument in uppercase, and
 * passes a null argument straight through as null.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class upper extends function implements RSBFormatter 
{
	public upper() {
	}
	
	public String info()
	{
		return 
			"<rsb:info title='UPPER ( character_expression )' desc='Returns the character expression with lowercase character data converted to uppercase.'>"
				+ "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"
				+ "<input name='character_expression' desc='The character expression.' required='true' />"
				+ "<output desc='The string in uppercase.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException
	{
		// Exactly one argument is accepted; zero or two arguments both raise an RSBException
		// tagged "upper".
		if(args.length != 1) 
		{
			throw new RSBException("upper", "You must set one parameter.");
		}	
	    // toUpperCase with no locale uses the JVM default locale, so "abc" becomes "ABC".
	    return args[0] == null ? null : args[0].toUpperCase();
	}

}
