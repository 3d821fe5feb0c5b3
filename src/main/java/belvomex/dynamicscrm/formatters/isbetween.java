/*
 * Checks whether a single attribute value lies within a numeric range. It returns one of two
 * strings the caller picks. format() needs the low and high bounds as its first two arguments.
 * Optional third and fourth arguments replace the "true" and "false" results. All three numbers
 * are compared as doubles.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isbetween extends  SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | isbetween(lowvalue, highvalue[, ifbetween][, ifnotbetween])]'";
		info += " desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'>";
		info += "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />";
		info += "<input name='lowvalue' desc='The lower bound of the range to check.' required='true' />";
		info += "<input name='highvalue' desc='The higher bound of the range to check.' required='true' />";
		info += "<input name='ifbetween'    desc='The value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  />";
		info += "<input name='ifnotbetween' desc='The value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' />";
		info += "<output desc='The string true/false or ifbetween/ifnotbetween as described.'/>";		
		info += "</rsb:info>";
		return info;
	}

	//This method implements the between function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		double val1, val2, val;
		//Get the parameters.
		if (format.length < 2) {
			// A range needs both bounds, so fewer than two arguments raises an RSBException
			// instead of assuming one.
			throw new RSBException(StringUtils.getClassName(this), "You must set two parameters.");
		}
		else {
			// Every number falls back to 0.0 when it does not parse. A non-numeric value therefore
			// counts as zero: "abc" with bounds -1 and 1 returns ifbetween.
			val = StringUtils.parseDoubleOr(attrValue, 0.0);
			val1 = StringUtils.parseDoubleOr(format[0], 0.0);
			val2 = StringUtils.parseDoubleOr(format[1], 0.0);
			String ifInclude = (format != null && format.length > 2) ? format[2] : "true";
			String ifExclude = (format != null && format.length > 3) ? format[3] : "false";
			// Both ends are inclusive, so 1 with bounds 1 and 10 is between. If the low bound is
			// above the high bound, no value passes both tests. For example, 5 with bounds 10 and
			// 1 gives ifnotbetween.
			return ((val >= val1 && val <= val2) ? ifInclude : ifExclude); 
		}
	}
}
