/*
 * Checks that every letter in an attribute value is lowercase and that at least one letter exists.
 * It returns one of two strings the caller picks. Unlike isalpha, chars that are not letters are
 * ignored rather than rejected. The scan returns as soon as it meets an offending letter.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class islower extends SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | islower([iflower][, ifnotlower])]'";
		info += "desc='Returns true (or iflower) if all letters in the attribute value are lowercase and there is at least one character that is a letter, false";
		info += "(or ifnotlower) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='iflower' desc='The value returned if the attribute value is lowercase.' default= 'true' />";
		info += "<input name='ifnotlower' desc='The value returned if the attribute value is not lowercase.' default= 'false' />";
		info += "<output desc='The string true/false or iflower/ifnotlower as described.'/>";
		info += "</rsb:info>";		
		return info;
	}

	//This method implements the islower function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isLower = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false".
		String notLower = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notLower;
		//Check if all letters are lowercase and there is at least one letter.
		boolean hasLetter = false;
		for (int i = 0; i < attrValue.length(); i++) {
			char c = attrValue.charAt(i);
			// Digits, spaces and punctuation are skipped, so "abc 123!" counts as lowercase.
			if (!Character.isLetter(c)) continue;
			// The first letter for which isLowerCase is false ends the scan. This includes letters
			// that have no case at all, which also reject the value.
			if (!Character.isLowerCase(c)) return notLower;
			hasLetter = true;
		}
		// hasLetter keeps values made only of non-letters, such as "123" or "  ", from passing.
		return hasLetter ? isLower : notLower;
	}
}
