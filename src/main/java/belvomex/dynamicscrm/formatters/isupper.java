/*
 * Checks that every letter in an attribute value is uppercase and that at least one letter exists.
 * It returns one of two strings the caller picks. Chars that are not letters are skipped, and the
 * scan stops at the first letter that is not uppercase.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isupper extends SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | isupper([ifupper][, ifnotupper])]'";
		info += "desc='Returns true (or ifupper) if all letters in the attribute value are uppercase and there is at least one character that is a letter, false (or ifnotupper) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='ifupper' desc='The value returned if the attribute value is uppercase.' default= 'true' />";
		info += "<input name='ifnotupper' desc='The value returned if the attribute value is not uppercase.' default= 'false' />";
		info += "<output desc='The string true/false or ifupper/ifnotupper as described.'/>";	
		info += "</rsb:info>";	
		return info;
	}

	//This method implements the isupper function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isUpper = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false".
		String notUpper = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notUpper;
		//Check if all letters are uppercase.
		boolean hasLetter = false;
		for (int i = 0; i < attrValue.length(); i++) {
			// Digits, spaces and punctuation are ignored, so "ABC-123" counts as uppercase.
			if (!Character.isLetter(attrValue.charAt(i))) continue;
			// A lowercase letter, or a letter with no case, returns the negative result at once.
			if (!Character.isUpperCase(attrValue.charAt(i))) return notUpper;
			hasLetter = true;
		}
		// Without hasLetter, values such as "123" or "--" would pass with no letters at all.
		return hasLetter ? isUpper : notUpper;
	}
}
