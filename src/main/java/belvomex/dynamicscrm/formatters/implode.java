/*
 * Joins the many values of a multi-valued attribute into a single string. info() returns the
 * rsb:info markup that documents the call. format() receives the whole value array at once, unlike
 * the single-value formatters, and builds the result by plain string concatenation.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * BelvoMex Formatter implode
 */
public class implode implements RSBFormatter
{
    @Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([separator])]' desc='Implodes multiple values to a string separated by a separator.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='separator' desc='The separator.' default=' ' />";
		info += "<output desc='All the values of the attribute concatenated using the separator.'/>.'";
		info += "</rsb:info>";
		return info;
	}
	/*
	 * Joins all attribute values into one string, using the first format
	 * parameter as the separator (a single space if none is given).
	 */
	@Override
	public String format(String[] attrValue, String[] format) throws RSBException {
		String separator = " ";
		String ret = "";
		// A null array is rejected with an RSBException. An empty array is allowed and yields an
		// empty string.
		if (attrValue == null)
			throw new RSBException(StringUtils.getClassName(this), "The attribute must exist for it to be exploded.");
		if (format != null && format.length > 0)
			separator = format[0];
		
		// The separator is added before every value except the first. So a, b, c with "-" gives
		// "a-b-c", and a lone value comes back unchanged.
		for (int i = 0; i < attrValue.length; i++) {
			if (i != 0)
				ret += separator;
			ret += attrValue[i];
		}
		return ret;
	}

}
