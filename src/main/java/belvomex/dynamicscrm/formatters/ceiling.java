/*
 * Rounds a numeric attribute value up to the nearest integer and returns it as text through
 * StringUtils.doubleToString.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class ceiling extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' " +
				"desc='Returns the smallest integer greater than or equal to a numeric attribute value.'>" + 
				"<ns prefix=Math             name=http://www.belvomex.com/formatters/math />" +
				"<output desc='The smallest integer greater than or equal to the specified attribute value.'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		// The value is parsed with 0 passed as the default, then Math.ceil is applied before
		// formatting; for example 2.1 gives 3 and -2.1 gives -2.
		return StringUtils.doubleToString(Math.ceil(StringUtils.parseDoubleOr(value, 0d)));
	}
}
