/*
 * Pads the attribute value on both sides until it reaches the width given in the first parameter.
 * The fill is the first character of the optional second parameter, or a space by default.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class center extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | center(width[, character])]' " +
				"desc='Returns the attribute value centered in a string of width specified by the first parameter. Padding is done using the fillchar specified by the second parameter (default is a space).'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<input name='width'     desc='The total width of the output string.' required='true'/>" +  
				"<input name='character' desc='The character used for padding, if not specified this defaults to a space.' default=' ' />" +
				"<output desc='The centered string.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		if (params.length < 1) {
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		
		char c = ' ';
		// An empty second parameter keeps the space, since charAt(0) needs at least one character.
		if (params.length > 1 && params[1].length() > 0) {
			c = params[1].charAt(0);
		}
		
		// A width that cannot be parsed is given 0 as the default. Any width not above the value's
		// length returns the value unchanged.
		long width = StringUtils.parseIntOr(params[0], 0);
		
		if (value.length() < width) {
			String s = "";
			long left = width - value.length();
			for (int i = 0; i < left / 2; i++) {
				s += c;
			}
			// When the padding total is odd, the extra character goes on the left. For value 'ab',
			// width 5 and fill '*': left is 3, s is one '*', and one more is added in front,
			// giving '**ab*'.
			value = s + ((left - left / 2 == left / 2) ? "" : "" + c) + value + s;
		}

		return value;
	}
}
