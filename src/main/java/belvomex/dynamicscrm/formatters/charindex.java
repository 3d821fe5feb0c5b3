/*
 * SQL-style CHARINDEX that reorders its arguments and delegates to a shared lfind formatter. The
 * string to search becomes lfind's value, while the string to find and any start position become
 * its params. The result is whatever lfind.format returns.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class charindex extends function implements RSBFormatter {
	/**
	 * One static lfind instance is shared by all charindex objects and calls.
	 */
	private static final lfind finder = new lfind();
	
	public String info() {
		return 
				"<rsb:info title='CHARINDEX(expressionToFind ," +
					"expressionToSearch [,start_location ])' " +
					"desc='Returns the starting position of the specified expression in the character string.'>" +
				"<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
				"<input name='expressionToFind' desc='The character expression to find.' req=true/>" +
				"<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req=true/>" +
				"<input name='start_location' desc='The optional character position to start searching for expressionToFind in expressionToSearch.'/>" +
				"<output desc='The starting position if found. Otherwise, returns -1.' xs:type='int'/>" +
				"</rsb:info>";		
	}
	
	@Override
	public String format(String[] params) throws RSBException {
		// Only two or three parameters are accepted, and any other count fails before delegation.
		if (params.length < 2) {
			throw new RSBException(StringUtils.getClassName(this), "You must set at least two parameters.");
		}
		if (params.length > 3) {
			throw new RSBException(StringUtils.getClassName(this), "You can set at most three parameters.");
		}
		
		// The first two parameters are swapped because lfind takes the searched text as its value.
		// An optional start location is passed on as lfind's second parameter.
		if (params.length == 2) {
			return finder.format(params[1], new String[] {params[0]});
		}  
		else {
			return finder.format(params[1], new String[] {params[0], params[2]});
		}
	}
}
