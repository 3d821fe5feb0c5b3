/*
 * Implements RIGHT, returning the last n characters of the first argument, where n is the parsed
 * second argument.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class right extends function implements RSBFormatter 
{

	public String info() 
	{
		return "<rsb:info title='RIGHT ( character_expression , integer_expression )' " +
			   "desc='Returns the right part of the string with the specified number of characters.'>" +
		       "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='character_expression' desc='The character expression.' required='true' />" +
		       "<input name='integer_expression' desc='The positive integer that specifies how many characters of the character expression will be returned.' required='true' />" +
		       "<output desc='The substring.'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException 
	{
		if(args.length != 2)
			throw new RSBException("left", "You must set two parameters.");
		if(args[0] == null)
			return null;
		
		String inp = args[0];
		// -1 acts as a sentinel: if parsing fails the catch leaves it in place, so the negative
		// check below reports both unparsable and negative counts.
		int cnt = -1;
		try 
		{
			cnt = Integer.parseInt(args[1]);
		} 
		catch (Exception e) {}

		if(cnt < 0)
			throw new RSBException("right", "You must provide a positive number for the characters to count.");
		
		
		// The start is floored at 0, so a count past the length returns the whole string: "hello"
		// with 2 gives "lo", with 10 gives "hello", and with 0 gives "".
		return inp.substring(Math.max(0, inp.length() - cnt), inp.length());
	}
}
