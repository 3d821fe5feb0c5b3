package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Replaces all occurrences of the first parameter in the string represented by the attribute value with the value of the second parameter.
 * <br /><br />Sample usage:
 * <br />[rss:attr | replace( 23, 13, false )]
 * <br />would replace all 23 with 13 in the attribute value.
 * <br />
 * [rss:attr | replace( 0013, x, true)]
 * <br />would replace all characters 0x13 with x in the attribute value (note the third parameter equals true!)
 * <br />
 */
public class replace extends SingleValueNotNullFormatter implements RSBFormatter
{
	/*
	 * (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return  "<rsb:info title='[rss:attr | replace(oldvalue, newvalue[, ishex])]' " +
		        "desc='Replaces all occurrences of the first parameter in the string represented by the attribute value with the value of the second parameter.'>" +
		        "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
		        "<input name='oldvalue' desc='The string to be replaced.' required='true' />" +
		        "<input name='newvalue' desc='The string to replace all occurences of the first parameter.' required='true' />" +
		        "<input name='ishex' desc=\"\"Set to 'true' if the first parameter is a hex representation of a character to replace.\"\" default='false' />" +
		        "<output desc='The attribute value with all occurences of the first parameter replaced with the value of the second parameter.'/>" +
		        "</rsb:info>";
	}


	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		// Both oldvalue and newvalue are required; the optional third argument is the ishex flag.
		if(args.length < 2)
			throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
		// An empty attribute value is returned unchanged, before any hex decoding takes place.
		if(StringUtils.isEmpty(value))
			return value;
		// The ishex flag matches "true" in any letter case. The decoded character is written back
		// into the caller's args array.
		if ((args.length > 2) && "true".equals(args[2].toLowerCase()))
			args[0] = hexToChar(args[0]);
		// An empty search string returns newvalue on its own, in place of the attribute value.
		if ("".equals(args[0]))
			return args[1];
		return StringUtils.replaceAllLiteral(value, args[0], args[1]);
	}
	
	/**
	 * Returns the character (in String format) that corresponds to a given hex string 
	 * @param hexString
	 * @return character in string format
	 */
	private String hexToChar(String hexString)
	{
		// Radix 16, so "0013" becomes 19 and then the single character 0x13. Non-hex text throws
		// NumberFormatException, which is not caught here. The cast keeps only the low 16 bits.
		int value = Integer.parseInt(hexString, 16);
		return new Character((char)value).toString();
	}
}
