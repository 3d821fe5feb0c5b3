/*
 * Upper-cases the first character of the attribute value when it is a letter and leaves every
 * other character unchanged.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class capitalize extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | capitalize()]' " +
				"desc='Returns the original attribute value with only its first character capitalized.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<output desc='The attribute value with its first letter capitalized.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		// The empty check guards charAt(0), which would throw on an empty string.
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		
		char c = value.charAt(0);
		
		// A leading non-letter is kept as is, so ' abc' stays ' abc' and none of the later letters
		// are raised.
		if (Character.isLetter(c)) {
			c = Character.toUpperCase(c);
		}
		return c + value.substring(1);
	}
}
