/*
 * Turns a base-64 attribute value back into a string through StringUtils.base64Decode, and format
 * never reads its params.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class base64decode extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title = '[rss:attr | base64decode()]' " +
				"desc='Converts the attribute value to an base-64-decoded string.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<output desc='The result of base-64 decoding.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String params[]) throws RSBException {
		// Empty input short-circuits to an empty string, so the decoder is never handed an empty
		// value.
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		return StringUtils.base64Decode(value);
	}
}
