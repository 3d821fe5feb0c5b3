/*
 * Tests whether an attribute value is made only of letters and digits. It returns one of two
 * strings the caller picks. format() checks each char with Character.isLetterOrDigit and returns
 * the negative result as soon as one fails.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class isalphanum extends SingleValueNotNullFormatter implements RSBFormatter 	{	public isalphanum() {
		super();
	}
	//Provides information about input parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([ifalphanum][, ifnotalphanum]) ]' desc='Returns true (or ifalphanum) if all characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='ifalphanum' desc='The value returned if the attribute value is alphabetic or numeric.' default= 'true' />";
		info += "<input name='ifnotalphanum' desc='The value returned if the attribute value is not alphabetic or numeric.' default= 'false' />";
		info += "<output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/>";
		info += "</rsb:info>";
		return info;
	}

	//This method implements the isalphanum function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		String isAlphanum = (format != null && format.length > 0) ? format[0] : "true";
		// Missing arguments keep the defaults "true" and "false". A single argument replaces only
		// the positive result.
		String notAlphanum = (format != null && format.length > 1) ? format[1] : "false";
		//Check if string is empty.
		if (StringUtils.isEmpty(attrValue)) return notAlphanum;
		//Check if all characters are letters or digits.
		for (int i = 0; i < attrValue.length(); i++) 
			if (!Character.isLetterOrDigit(attrValue.charAt(i))) return notAlphanum;
		// This point is reached only for a non-empty value with no spaces, signs or punctuation.
		// So "abc123" gives ifalphanum, while "abc-123" or "12.5" gives ifnotalphanum.
		return isAlphanum;
	}
}
