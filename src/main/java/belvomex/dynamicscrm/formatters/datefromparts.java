/*
 * Builds a date from three integer parameters (year, month, day) and returns the builder's
 * date-time string. Each part is parsed separately, and each parse failure gives its own message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class datefromparts extends function implements RSBFormatter {

	public String info() {
		return "<rsb:info title='DATEFROMPARTS(year, month, day)' "
		  + "desc='Returns the datetime value for the specified year, month, and day.'>"
		  + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
		  + "<input name='year' desc='The integer expression specifying the year.' req='true'/>"
		  + "<input name='month' desc='The integer expression specifying the month.' req='true'/>"
		  + "<input name='day' desc='The integer expression specifying the day.' req='true'/>"
		  + "<output desc='The datetime expression for the specified year, month, and day.' xs:type='datetime'/>"
		+ "</rsb:info>";
	}

	@Override
	public String format(String parameters[]) throws RSBException {
		// One or two parameters also pass this check. The missing index then raises inside the
		// month or day try block and is reported as an invalid month or day.
		if(parameters.length < 1 || parameters.length > 3) {
			throw new RSBException(StringUtils.getClassName(this), "You must set three parameters.");
		}

		int year, month, day;

		try {
			// Integer.parseInt rejects null, blanks and decimals, so "2024.0" fails here.
			year = Integer.parseInt(parameters[0]);
		} catch(Exception e ) {
			throw new RSBException(StringUtils.getClassName(this), "Year is not a valid value.");
		}

		try {
			month = Integer.parseInt(parameters[1]);
		} catch(Exception e ) {
			throw new RSBException(StringUtils.getClassName(this), "Month is not a valid value.");
		}

		try {
			day = Integer.parseInt(parameters[2]);
		} catch(Exception e ) {
			throw new RSBException(StringUtils.getClassName(this), "Day is not a valid value.");
		}

		// The three integers go straight to the builder; no range is checked here, so a month of
		// 13 is left to the builder.
		return (new DateTimeBuilder(year, month, day)).toDateTimeString();
    }
}
