package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DECIMAL function</p>
 **/
public class decimal extends SingleValueNotNullFormatter implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | decimal([count])]' desc='Returns the numeric value formatted as a decimal number.'>" +
			"<ns prefix=" + "String         " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='count' desc='Indicates how many places to the right of the decimal are displayed.' default='2'/>" +
			"<output desc='The original value formated as decimal.'/>" +
			"</rsb:info>";
	}

	/**
	 * <p>The format function.</p>
	 * @param arg The value to format.
	 * @param args The arguments to the formatter.
	 * @return The string producing by the formatter.
	 * @throws RSBException When there are some illegal arguments.
	 */
	@Override
	public String format(String arg, String[] args) throws RSBException {
		int count = 2;
		if (args != null && args.length > 0) {
			// An unparseable count falls back to 2.
			count = StringUtils.parseIntOr(args[0], 2);
		}
		// 0.0 is the fallback given to parseDoubleOr for a non-numeric value.
		double number = StringUtils.parseDoubleOr(arg, 0.0);
		// Locale.US fixes "." as the decimal mark and "," for grouping. For example, 1234.5 with
		// count 2 gives "1,234.50".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// A negative count leaves NumberFormat's defaults: at most three fraction digits with
		// HALF_EVEN rounding.
		if (count >= 0) {
			nf.setMaximumFractionDigits(count);
			nf.setMinimumFractionDigits(count);
			// Rounding half-up on the decimal string first stops NumberFormat's HALF_EVEN from
			// deciding. For example, 0.125 at count 2 gives 0.13, not 0.12.
			number = new BigDecimal(Double.toString(number)).setScale(count, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		return nf.format(number);
	}

}
