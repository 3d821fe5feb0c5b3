/*
 * Counts the non-overlapping occurrences of the first parameter within the attribute value and
 * returns the count as text.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class count extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | count(substring)]' " +
				"desc='Returns the number of occurrences of a substring specified by the first parameter, in the attribute value.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<input name='substring' desc='The substring to search for in the attribute value.' required='true' />" +
				"<output desc='The number of occurrence of the substring.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		if (params.length < 1) {
			throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
		}
		
		String searchString = params[0];
		
		int count = 0;
		int index = 0;
		// An empty search string ends the loop at once with a count of 0, which keeps indexOf from
		// matching an empty string at the same index forever.
		while (!StringUtils.isEmpty(searchString) && (index = value.indexOf(searchString, index)) != -1) {
			// Advancing by the full match length keeps matches from overlapping: 'aa' in 'aaaa'
			// counts 2, not 3.
			index += searchString.length();
			count++;
		}

		return StringUtils.intToString(count);
	}
}
