package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * You can use the substring(index[, length]) to substring from either the left of the string or 
 * the right of the string. The former is the original substring formatter which will take characters
 * from the left, starting at the given position. The latter will take characters from the right.
 * For example:
 * 
 * input = 11/02/2011
 * 
 * [rss:attr | substring(3)] will return 02/2011
 * [rss:attr | rsubstring(3)] will return 11/02/2
 * [rss:attr | rsubstring(3, 2)] will return /2
 * [rss:attr | rsubstring(3, 4)] will return 02/2
 * 
 */
public class rsubstring extends SingleValueNotNullFormatter implements RSBFormatter
{
	/*
	 * (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return "<rsb:info title='[rss:attr | substring(index[, length])]' " +
		       "desc='Returns a substring of the attribute value; starts at the index specified by the parameter and counts to the right.'>" +
		       "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='index' desc='The index at which the substring starts from the right.' required='true' />" +
		       "<input name='length' desc='The length of characters from start index. The substring to the end is returned if length is not specified.'/>" +
		       "<output desc='The substring.'/>" +
		       "</rsb:info>";
	}

	
	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		if(args.length < 1)
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		
		// An index that does not parse is treated as 0. A length of -1 means everything up to the
		// start of the string.
		int index = StringUtils.parseIntOr(args[0], 0);
		int length = args.length > 1 ? StringUtils.parseIntOr(args[1], -1) : -1;
		
		// A negative index, or one at or beyond the length, returns the value unchanged rather
		// than an empty string.
		if (index < 0 || value.length() <= index)
			return value;
		
		// Drops the last index characters. Example: "abcdefghij" with 3 gives "abcdefg".
		if (length < 0)
			value = value.substring(0, value.length() - index);
		else
		{
			// Caps the span so the start never goes below 0. Example: "abcdefghij" with 3 and 4
			// gives substring(3, 7), which is "defg". With length 20 the span caps at 10 and the
			// result is "abcdefg".
			length = Math.min(value.length(), index + length);
			value = value.substring(value.length() - length, value.length() - index);
		}
		
		return value;
	}


}
