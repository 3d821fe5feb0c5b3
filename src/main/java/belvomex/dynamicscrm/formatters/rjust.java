package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Returns the attribute value in a string of length specified by the first parameter, right-justified. Padding is done using the
 * first character of the second parameter.
 * <br /><br />Sample usage:
 * <br />[rss:attr | rjust( 20, # )]
 * <br />would return the contents of the attribute in a 20 character long string with the value being right justified with the first 20 - attr.length 
 * characters being #
 * 
 * 
 */
public class rjust extends SingleValueNotNullFormatter implements RSBFormatter
{
	
	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return "<rsb:info title='[rss:attr | rjust(width[, character])]' " +
		       "desc='Returns the attribute value in a string of length specified by the second parameter, right-justfied. Padding is done using the fillchar specified by the first parameter.'>" +
		       "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='width'     desc='The total width of the output string.' required='true'/>" +
		       "<input name='character' desc='The character used for padding, if not specified this defaults to a space.' default=' ' />" +
		       "<output desc='The string right justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" +
		       "</rsb:info>";
	}

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		// The width is required. The fill character is optional.
		if(args.length < 1)
			throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
		
		char filler = ' ';
		// Only the first character of the second argument is used. A missing, null or empty
		// argument keeps the space.
		if(args.length > 1 && args[1] != null && args[1].length() > 0)
			filler = args[1].charAt(0);
		
		// A width that does not parse falls back to 0, which leaves the value as it is.
		int len = StringUtils.parseIntOr(args[0], 0);
		// A value already at or beyond the width is returned untruncated.
		if(value.length() < len)
		{
			// Example: "42" at width 5 with '0' needs 3 fillers and gives "00042".
			int count = len - value.length();
			String fillerChars = "";
			for ( int i=0; i<count; i++ )
				fillerChars += filler;
			value = fillerChars + value;
		}
		
		return value;
	}
}
