/*
 * Tests whether the attribute value contains the first parameter as a substring, then returns one
 * of two strings. These are 'true' and 'false' by default, or the second and third parameters when
 * they are given.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class contains extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(value[, ifcontains][, ifnotcontains])]' " +
				"desc='Returns true(or ifcontains) if the attribute value contains the parameter value, false(or ifnotcontains) otherwise.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<input name='value' desc='The string to find from the attribute value.' required='true' />" +
				"<input name='ifcontains'    desc='The value returned if the attribute value contains the parameter value.' default='true'  />" +
				"<input name='ifnotcontains' desc='The value returned if the attribute value does not contains the parameter value.' default='false' />" +
				"<output desc='The string true/false or ifcontains/ifnotcontains as described.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		String ifcontains = "true";
		String ifnotcontains = "false";
		
		// The search string is required, while the two result strings are optional and keep the
		// defaults above.
		if (params.length < 1) {
			throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
		}
		
		if (params.length > 1) {
			ifcontains = params[1];
		}
		if (params.length > 2) {
			ifnotcontains = params[2];
		}
		// indexOf is case-sensitive, and an empty search string is found at index 0, so it yields
		// ifcontains. For value 'report.pdf', params ('.pdf', 'yes') return 'yes', while ('.PDF')
		// returns 'false'.
		return (value.indexOf(params[0]) >= 0) ? ifcontains : ifnotcontains;
	}
}
