/*
 * Compares a single attribute value with one numeric argument for equality. It returns one of two
 * strings the caller picks. format() parses both sides as doubles, and optional second and third
 * arguments replace the "true" and "false" results.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isequal extends SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | isequal(value[, ifequal][, ifnotequal])]'";
		info += " desc='Returns true (or ifequal) if the attribute value is equal the parameter value, false (or ifnotequal) otherwise.'>";
		info += "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />";
		info += "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />";
		info += "<input name='ifequal'    desc='The value returned if the attribute value is equal the parameter value.' default='true'  />";
		info += "<input name='ifnotequal' desc='The value returned if the attribute value is not equal the parameter value.' default='false' />";
		info += "<output desc='The string true/false or ifequal/ifnotequal as described.'/>";		
		info += "</rsb:info>";
		return info;
	}

	//This method implements the equal function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		double val1, val2;
		//Get the parameters.
		if (format.length < 1) {
			// A value to compare with is required, so an empty argument array raises an
			// RSBException.
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		else {
			// Both sides fall back to 0.0 when they do not parse. So "5" and "5.0" are equal, and
			// a non-numeric value equals "0" or any other unparsable argument.
			val1 = StringUtils.parseDoubleOr(attrValue, 0.0);
			val2 = StringUtils.parseDoubleOr(format[0], 0.0);
			String ifEqual = (format != null && format.length > 1) ? format[1] : "true";
			String ifNotEqual = (format != null && format.length > 2) ? format[2] : "false";
			// The test is exact double equality with no tolerance. So "1" and "1.0000001" give
			// ifnotequal.
			return (val1 == val2 ? ifEqual : ifNotEqual); 
		}
	}
}
