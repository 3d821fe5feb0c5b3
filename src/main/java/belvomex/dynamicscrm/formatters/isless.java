/*
 * Checks whether a single attribute value is strictly less than one numeric argument. It returns
 * one of two strings the caller picks. Both sides are parsed as doubles with a 0.0 fallback. The
 * optional second and third arguments override the "true" and "false" defaults.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isless extends SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(value[, ifless][, ifnotless])]'";
		info += " desc='Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.'>";
		info += "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />";
		info += "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />";
		info += "<input name='ifless'    desc='The value returned if the attribute value is less than the parameter value.' default='true'  />";
		info += "<input name='ifnotless' desc='The value returned if the attribute value is not less than the parameter value.' default='false' />";
		info += "<output desc='The string true/false or ifless/ifnotless as described.'/>";		
		info += "</rsb:info>";		
		return info;
	}

	//This method implements the less function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		double val, val2;
		//Get the parameters.
		if (format.length < 1) {
			// Without a value to compare against there is nothing to test, so an empty argument
			// array raises an RSBException.
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		else {
			// A side that does not parse counts as 0.0. So "abc" against 1 gives ifless, and "abc"
			// against 0 gives ifnotless.
			val = StringUtils.parseDoubleOr(attrValue, 0.0);
			val2 = StringUtils.parseDoubleOr(format[0], 0.0);
			String ifLess = (format != null && format.length > 1) ? format[1] : "true";
			String ifNotLess = (format != null && format.length > 2) ? format[2] : "false";			
			// The comparison is strict. 2 against 2 yields ifnotless, and 1.9 against 2 yields
			// ifless.
			return (val < val2 ? ifLess : ifNotLess); 
		}
	}
}
