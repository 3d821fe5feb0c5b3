/*
 * SQL-style CONCAT that joins all parameters in order with no separator, using
 * StringUtils.joinStrings. format checks no parameter count and passes the whole array through.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class concat extends function implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='CONCAT(string_value1, string_value2 [, string_valueN])' " +
				"desc='Returns the string that is the concatenation of two or more string values.'>" +
				"<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
				"<input name='string_value1' desc='The first string to be concatenated.' req=true/>" +
				"<input name='string_value2' desc='The second string to be concatenated.' req=true/>" +
				"<input name='*' desc='The arbitrary number of strings to be concatenated.' />" +
				"<output desc='The concatenated string.' />" +
				"</rsb:info>";		
	}

	@Override
	public String format(String[] params) throws RSBException {
		// The empty separator means ('a', 'b', 'c') yields 'abc'.
		return StringUtils.joinStrings("", params);
	}
}
