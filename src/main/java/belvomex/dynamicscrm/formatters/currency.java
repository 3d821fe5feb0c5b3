/*
 * Formats the numeric attribute value as US-locale currency with NumberFormat. The first parameter
 * sets the number of fraction digits, 2 by default, and a value that cannot be parsed is given 0
 * as its default.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class currency extends SingleValueNotNullFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[rss:attr | currency([count])]' " +
				"desc='Returns the numeric value formatted as currency.'>" +
				"<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
				"<input name='count' desc='Indicates how many places to the right of the decimal are displayed.' default='2'/>" +
				"<output desc='The original value, formatted as currency.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		int digits = 2;
		if (params != null) {
			if (params.length > 0) {
				// A count that cannot be parsed is given 2 as the default.
				digits = StringUtils.parseIntOr(params[0], 2);
			}
		}
		
		double d = StringUtils.parseDoubleOr(value, 0d);
		NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
		
		// A negative count skips both setters and leaves the currency instance's own fraction
		// settings in place.
		if (digits >= 0) {
			f.setMaximumFractionDigits(digits);
			// Setting the minimum and maximum to the same value fixes the digit count, so 1234.5
			// with 2 digits gives $1,234.50, and with 0 digits the formatter rounds to whole
			// dollars.
			f.setMinimumFractionDigits(digits);
		}

		return f.format(d);
	}
}
