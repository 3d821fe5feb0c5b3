/*
 * Tests whether an attribute value is made only of digit characters. It returns one of two strings
 * the caller picks. format() checks each char with Character.isDigit and stops at the first one
 * that fails.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isnumeric extends  SingleValueNotNullFormatter implements RSBFormatter 	{	public isnumeric() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([ifnum][, ifnotnum])]'" + " desc='Returns true (or ifnum) if all characters in the attribute value are digits and there is at least one character, false";
		info += "(or ifnotnum) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='ifnum' desc='The value returned if the attribute value is numeric.' default= 'true' />";
		info += "<input name='ifnotnum' desc='The value returned if the attribute value is not numeric.' default= 'false' />";
		info += "<output desc='The string true/false or ifnum/ifnotnum as described.'/>";
		info += "</rsb:info>";	
		return info;
	}

	//This method implements the isnumeric function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isNum = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false". A single argument replaces only
		// the positive result.
		String notNum = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notNum;
		//Check if all characters are digits.
		for (int i = 0; i < attrValue.length(); i++) 
			if (!Character.isDigit(attrValue.charAt(i))) return notNum;
		// Only unsigned whole-digit strings reach here. "-5", "1.5" and "1e3" give ifnotnum.
		// isDigit also accepts digits from scripts other than ASCII.
		return isNum;
	}
}
