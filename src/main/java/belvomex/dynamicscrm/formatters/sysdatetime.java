/*
 * Offers SYSDATETIME with the formatting inherited unchanged from current_timestamp. Only the
 * descriptive info text is replaced, so its output matches that class.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBFormatter;

public class sysdatetime extends current_timestamp implements RSBFormatter {
	@Override
	public String info() {
		return "<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. It is equal to GETDATE and CURRENT_TIMESTAMP.'>"+
		"<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />"+
		"<output desc='Returns the current time stamp of the database system.' xs:type='datetime'/>"+
		"</rsb:info>";
	}
}
