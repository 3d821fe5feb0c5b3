/*
 * Tests whether an attribute value is made only of letters. Instead of a boolean it returns one of
 * two strings the caller picks. format() scans the value one char at a time and stops at the first
 * non-letter. The test works on UTF-16 chars, so a letter stored as a surrogate pair fails
 * isLetter.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isalpha extends  SingleValueNotNullFormatter implements RSBFormatter 	{	public isalpha() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='ifalpha' desc='The value returned if the attribute value is alphabetic.' default= 'true' />";
		info += "<input name='ifnotalpha' desc='The value returned if the attribute value is not alphabetic.' default= 'false' />";	
		info += "<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>";
		info += "</rsb:info>";	
		return info;
	}

	//This method implements the isalpha function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isAlpha = (format != null && format.length > 0) ? format[0] : "true";
		// Each result string can be replaced on its own. A null or short format array keeps the
		// defaults "true" and "false".
		String notAlpha = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notAlpha;
		//Check if all characters are alphabetic.
		for (int i = 0; i < attrValue.length(); i++) 
			if (!Character.isLetter(attrValue.charAt(i))) return notAlpha;
		// This point is reached only when the value is non-empty and every char passed. So "abc"
		// gives ifalpha, while "ab1", "a b" or an empty value gives ifnotalpha.
		return isAlpha;
	}
}
