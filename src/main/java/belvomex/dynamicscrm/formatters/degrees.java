package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * <p>The DEGREES function</p>
 **/
public class degrees extends function implements RSBFormatter {
	
	/**
	 * <p>Returns the information concerning the function.</p>
	 * @return The function information in XML format.
	 */
	public String info() {
		return "<rsb:info title='DEGREES ( numeric_expression )' desc='Returns the angle in degrees for the angle specified in radians.'>" +
			"<ns prefix=" + "SqlMath        " + "name=" + "http://www.vendor.example/formatters/string" + " />" +
			"<input name='numeric_expression' desc='The angle in radians, an expression of an indeterminate numeric data type except for the bit data type.' required='true' />" +
			"<output desc='The angle in degrees for the angle specified in radians.' xs:type='double'/>" +
			"</rsb:info>";
	}

	/**
	 * <p>The format function.</p>
	 * @param args The arguments to the function.
	 * @return The string producing by the function.
	 * @throws RSBException When there are some illegal arguments.
	 */
	@Override
	public String format(String[] args) throws RSBException {
		// Exactly one argument is required.
		if (args.length != 1) {
			throw new RSBException("DEGREES", "You must set one parameter.");
		}
		// The one-element array receives the parsed value from tryParseDouble.
		double[] numparam = new double[1];
		if (!NumberUtils.tryParseDouble(args[0], numparam)) {
			// If failNumberCast returns, numparam[0] keeps its initial 0.0.
			NumberUtils.failNumberCast("DEGREES", args[0]);
		}
		// String concatenation uses Double.toString, so whole results keep ".0", as in "180.0".
		return "" + NumberUtils.radToDeg(numparam[0]);
	}
}
