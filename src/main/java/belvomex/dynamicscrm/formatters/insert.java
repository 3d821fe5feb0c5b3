/*
 * Splices a given text into a single attribute value at a chosen character position. info()
 * documents the two required arguments, and format() does the splice.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class insert extends SingleValueNotNullFormatter implements RSBFormatter 	{	public insert() {
		super();
	}
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | insert(index, string)]' desc='Inserts the specified string at the specified index.'>";
		info += "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='index' desc='The index of the position in the original value where the new string should be inserted.' required='true' />";
		info += "<input name='string' desc='The string to insert into the original value.' required='true' />";
		info += "<output desc='The updated string.'/>";
		info += "</rsb:info>";
		return info;
	}

	//This method implements the insert function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		//Get the parameters.
		if (format.length < 2) {
			// The index and the text are both required, so fewer than two arguments ends the call
			// with an RSBException.
			throw new RSBException(StringUtils.getClassName(this), "Not enough arguments.");
		} else {
			//Get the index (position).
			int index = Math.min(Math.max (StringUtils.parseIntOr (format[0], 0), 0), attrValue.length());
			String text = format[1];
			// The clamp above keeps both substring calls within bounds, so the head and tail
			// always split cleanly around the inserted text.
			return attrValue.substring (0, index) + text + attrValue.substring (index);
		}
	}
}
