/*
 * Finds the last occurrence of the first parameter in the attribute value at or before a start
 * index, returning that position as a string, or -1 when it is absent.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class rfind extends SingleValueNotNullFormatter implements RSBFormatter
{

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return  "<rsb:info title='[rss:attr | rfind(substring[, startindex]) ]' " +
		        "desc='Returns the highest index at which the substring is found in the attribute value.'>" +
		        "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
		        "<input name='substring' desc='The string to search for in the original value.' required='true' />" +
		        "<input name='startindex' desc='The index at which to start the search.' />" +
		        "<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>" +
		        "</rsb:info>";
	}


	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		if(args.length < 1)
			throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");

		// The start index defaults to the last character, and that same value is the fallback
		// handed to parseIntOr for the optional second parameter.
		int startIndex = args.length > 1 ?
						 StringUtils.parseIntOr(args[1], value.length() - 1) :
						 value.length() - 1;
		// Clamping keeps the index within [0, length-1]; for an empty value length-1 is -1, which
		// the max step lifts to 0. With "abcabc", substring "bc" and start 3, lastIndexOf returns
		// 1.
		startIndex = Math.min(startIndex, value.length() - 1);
		startIndex = Math.max(startIndex, 0);
		
		return StringUtils.intToString(value.lastIndexOf(args[0], startIndex));
	}
}
