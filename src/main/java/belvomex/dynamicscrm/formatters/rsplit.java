package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Splits the string represented by the attribute value into tokens delimited with the first parameter
 * and returns the token at the index specified by the second parameter. Index counting is from the right.
 * <br /><br />Sample usage:
 * <br />[rss:attr | rsplit(, 1)]
 * <br />Would return the last token of the attribute value string using a single space as the separators.
 * <br />
 * [rss:attr | rsplit( ##, 2)]
 * <br />For an attribute value of "abc##123##900##xyz" would return "900".
 */
public class rsplit extends SingleValueNotNullFormatter implements RSBFormatter
{
	/*
	 * (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return  "<rsb:info title='[rss:attr | rspit(delimiter, index)]' " +
		        "desc='Splits the string represented by the attribute value into tokens delimited with the first parameter and returns the token at the index specified by the second parameter; counts from the right.'>" +
		        "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
		        "<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />" +
		        "<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />" +
		        "<output desc='The requested token.'/>" +
		        "</rsb:info>";
	}

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		// Both the delimiter and the index are required.
		if(args.length < 2)
			throw new RSBException(StringUtils.getClassName(this), "You must set two paramters.");
		// An index that does not parse falls back to 1, which is the last token.
		int ind = StringUtils.parseIntOr(args[1], 1);
		// an index of 0 or an empty value yields an empty string
		if(ind == 0 || StringUtils.isEmpty(value))
			return "";

		// An empty delimiter means a single space, as in the class example.
		String delim = StringUtils.isEmpty(args[0]) ? " " : args[0];
		String[] tokens = StringUtils.splitTrimmed(value, false, delim);
		int tokenCount = tokens.length;
		// A positive index counts from the right: with 4 tokens "abc","123","900","xyz", index 2
		// maps to 2, which is "900". A negative index counts from the left: -1 maps to 0, and -4
		// maps to 3. Any index outside these ranges maps to -1.
		int subIndex = ind >= 1 && ind <= tokenCount ?
					   tokenCount - ind :
					   ind < 0 && tokenCount + ind >= 0 ?
					   -1 - ind :
					   -1;

		// An out-of-range index yields "" rather than throwing.
		return subIndex < 0 ? "" : tokens[subIndex];
	}	
}
