/*
 * Tests whether an attribute value is made only of whitespace. It returns one of two strings the
 * caller picks. format() checks each char with Character.isWhitespace and stops at the first one
 * that is not whitespace.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isspace extends  SingleValueNotNullFormatter implements RSBFormatter 	{	public isspace() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]'";
		info += " desc='Return true (or ifspace) if there are only whitespace characters in the attribute value and there is at least one character, false";
		info += " (or ifnotspace) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='ifspace' desc='The value returned if attribute value is space.' default= 'true' />";
		info += "<input name='ifnotspace' desc='The value returned if attribute value is not space.' default= 'false' />";
		info += "<output desc='The string true/false or ifspace/ifnotspace as described.'/>";
		info += "</rsb:info>";		
		return info;
	}

	//This method implements the isspace function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isSpace = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false".
		String notSpace = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notSpace;
		//Check if all characters are whitespaces.
		for (int i = 0; i < attrValue.length(); i++) 
			if (!Character.isWhitespace(attrValue.charAt(i))) return notSpace;
		// Spaces, tabs and line breaks pass, so " \t\n" gives ifspace, while an empty value gives
		// ifnotspace. Character.isWhitespace excludes non-breaking spaces, so a value holding one
		// is not all space.
		return isSpace;
	}
}
