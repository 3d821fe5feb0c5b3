/*
 * SQL-style CURRENT_TIMESTAMP that takes no parameters and delegates to a shared date formatter,
 * passing it an empty value and an empty parameter array.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class current_timestamp extends function implements RSBFormatter {
	/**
	 * A single static date instance serves every call. Since date extends now, the result is
	 * whatever now's format produces for those inputs.
	 */
	private static final date dateFormatter = new date();
	
	public String info() {
		return 
				"<rsb:info title='CURRENT_TIMESTAMP()' " +
				"desc='Returns the current time stamp of the database system as a datetime " +
					"value. This value is equal to GETDATE and SYSDATETIME.'>" +
				"<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />" +
				"<output desc='Returns the current system time stamp as a datetime value.' " +
					"xs:type='datetime'/>" +
				"</rsb:info>";		
	}
		
	@Override
	public String format(String[] params) throws RSBException {
		// Any parameter at all is rejected with an RSBException.
		if (params.length > 0) {
			throw new RSBException(StringUtils.getClassName(this), "Has accepted.");
		}
				
		return dateFormatter.format("", new String[0]);
	}
}
