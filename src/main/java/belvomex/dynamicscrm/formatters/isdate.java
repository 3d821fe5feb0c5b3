package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Reads the date and its optional pattern only from the parameters, not from an attribute value.
 */
public class isdate extends function implements RSBFormatter{	public isdate() {
		super();
	}
	//Input information
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='ISDATE(date, [date_format])' desc='Returns 1 if the value is a valid date, time, or datetime value; otherwise, 0.'>";
		info += "<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />";
		info += "<input name='date' desc='The datetime string.' req='true'/>";
		info += "<input name='date_format' desc='The optional datetime format.' />";
		info += "<output desc='Returns 1 if the value is a valid date. Otherwise, 0.' xs:type='int'/>";
		info += "</rsb:info>";
		return info;
	}
	/*
	 * This method implements the date formatter. The format input is a date value followed by an optional format.
	*/
	@Override
	public String format(String[] format) throws RSBException {
		// Exactly one or two parameters are allowed, and anything else is an error.
		if (format.length < 1) {
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		else if (format.length > 2) {
			throw new RSBException(StringUtils.getClassName(this), "You can set at most two parameters.");
		}

		String date = format[0];
		String dt_format = "";

		if (format.length > 1){
			dt_format = format[1];
		}

		// A null or empty date gives "0" without any parsing.
		if (date == null || date.length() <= 0)
			return "0";

		String retVal = "0"; // assume the date string is not valid

		try {
			// An empty or null pattern means the date is parsed without a pattern.
			if (dt_format != null && dt_format.length() > 0)
				DateTimeBuilder.parse(date, dt_format);
			else
				DateTimeBuilder.parse(date);

			retVal = "1"; // if no exception thrown, the date string is valid, so return true
		} catch (Exception e) {
			// Any exception from parsing counts as an invalid date, and the result is the string
			// "0", not an error.
			retVal = "0";
		}
		return retVal;
	}
}
