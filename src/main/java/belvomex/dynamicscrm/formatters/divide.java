package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DIVIDE function</p>
 **/
public class divide extends SingleValueNotNullFormatter implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]' desc='Returns the result of dividing the numeric attribute value with the specified value of the parameter.'>" +
			"<ns prefix=" + "Math             " + "name=" + "http://www.vendor.example/formatters/math" + " />" +
			"<input name='value' desc='The numeric value to devide the numeric attribute value by. Default is 2.' default='2'/>" +
			"<output desc='The results of dividing the numeric attribute value with the specified parameter value.'/>" +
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
		// A non-numeric value counts as 0.0. The divisor defaults to 2 and falls back to 2 when
		// unparseable.
		double num = StringUtils.parseDoubleOr(arg, 0.0);
		double arg2 = 2.0;
		if (args != null && args.length > 0) {
			arg2 = StringUtils.parseDoubleOr(args[0], 2.0);
		}
		// Double division never throws. A zero divisor gives Infinity, or NaN for 0 / 0. For
		// example, 7 with the default divisor gives 3.5.
		return StringUtils.doubleToString(num / arg2);
	}

}
