/*
 * Checks whether a single attribute value is strictly greater than one numeric argument. It
 * returns one of two strings the caller picks. Both sides are parsed as doubles with a 0.0
 * fallback. The optional second and third arguments override "true" and "false".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isgreater extends  SingleValueNotNullFormatter implements RSBFormatter 	{	public isgreater() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(value[, ifgreater][, ifnotgreater])]'";
		info += " desc='Returns true (or ifgreater) if the attribute value is greater than the parameter value, false (or ifnotgreater) otherwise.'>";
		info += "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />";
		info += "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />";
		info += "<input name='ifgreater'    desc='The value returned if the attribute value is greater than the parameter value.' default='true'  />";
		info += "<input name='ifnotgreater' desc='The value returned if the attribute value is not greater than the parameter value.' default='false' />";
		info += "<output desc='The string true/false or ifgreater/ifnotgreater as described.'/>";		
		info += "</rsb:info>";
		return info;
	}

	//This method implements the gt function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		double val, val2;
		//Get the parameters.
		if (format.length < 1) {
			// A value to compare against is required, so an empty argument array raises an
			// RSBException.
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		else {
			// A value that does not parse counts as 0.0. So "abc" against -1 gives ifgreater, and
			// "abc" against 0 gives ifnotgreater.
			val = StringUtils.parseDoubleOr(attrValue, 0.0);
			val2 = StringUtils.parseDoubleOr(format[0], 0.0);
			String ifGreater = (format != null && format.length > 1) ? format[1] : "true";
			String ifNotGreater = (format != null && format.length > 2) ? format[2] : "false";			
			// The comparison is strict. 3 against 3 yields ifnotgreater, and 3.5 against 3 yields
			// ifgreater.
			return (val > val2 ? ifGreater : ifNotGreater); 
		}
	}
}
