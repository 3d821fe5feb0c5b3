/*
 * Upper-cases the first letter of each word in the attribute value. A new word begins after a
 * space, period, double quote, carriage return or line feed, and all other characters are copied
 * unchanged.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class capitalizeall extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | capitalizeall()]' " +
				"desc='Returns the original attribute value with the first character of all words capitalized.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<output desc='The attribute value with the first letter of all words capitalized.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		
		StringBuffer s = new StringBuffer();
		char[] input = value.toCharArray();
		// The flag is cleared only when a letter is raised, so digits and other non-letters leave
		// it set: '3rd' becomes '3Rd'.
		boolean shouldBeCapitalized = true; // the first word should be capitalized.
		for (int i = 0; i < input.length; i++) {
			char c = input[i];
			if (shouldBeCapitalized && Character.isLetter(c)) {
				s.append(Character.toUpperCase(c));
				shouldBeCapitalized = false;
			}
			else {
				s.append(c);				
			}

			// The separator check runs after appending, so the separator itself is copied
			// unchanged and only the next letter is raised. For 'hi. yo' the result is 'Hi. Yo'.
			if ((c == ' ') || (c == '.') || (c == '"') || (c == '\r') || (c == '\n')) {
				shouldBeCapitalized = true;
			}
		}
		
		return s.toString();
	}
}
