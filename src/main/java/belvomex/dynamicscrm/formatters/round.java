package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Returns the numeric attribute value rounded to the number of decimal places 
 * specified by the parameter. Default is round to 2 decimal places.
 * <br /><br />Sample usage:
 * <br />[rss:attr | round( 3 )]
 * <br />would return the attribute rounded to 3 decimal places.
 * 
 */
public class round extends SingleValueNotNullFormatter implements RSBFormatter
{

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#info()
	 */
	public String info()
	{
		return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([value])]' " +
		"desc='Returns the numeric attribute value rounded to the number of decimal places specified by the parameter.'>" +
		"<ns prefix=Math             name=http://www.belvomex.com/formatters/math />" +
		"<input name='value' desc='Number of decimal places.' default='2' />" +
		"<output desc='Result of rounding the attribute value to the specified number of decimal places.'/>" +
		"</rsb:info>";
	}

	/* (non-Javadoc)
	 * @see belvomex.dynamicscrm.RSBFormatter#format(java.lang.String, java.lang.String[])
	 */
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		// Two decimal places when no argument is given or it does not parse.
		int decPlaces = 2;
		if (args != null && args.length > 0)
			decPlaces = StringUtils.parseIntOr(args[0], 2);
		// A non-numeric value counts as 0.0. Example: 3.14159 with 3 places gives 3141.59, which
		// rounds to 3142 and then 3.142. A negative place count rounds to tens and so on: 1234
		// with -1 gives 1230. Math.round sends halves toward positive infinity, so -2.5 becomes
		// -2.
		double v = Math.round(StringUtils.parseDoubleOr(value, 0.0) * Math.pow(10,decPlaces))/Math.pow(10,decPlaces); 
		
		return StringUtils.doubleToString(v);
	}
}
