/*
 * Adapts the year formatter to a function-style call, where the single argument is the date string
 * and the result is its year.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class year2 extends function implements RSBFormatter 
{
	public year2() {
	}
	
	/**
	 * One shared year instance serves every call; its shown code keeps no fields, so the calls
	 * share no state.
	 */
	private static final year yearFormatter = new year();
	
	public String info()
	{
		return 
			"<rsb:info title='YEAR(date)' desc='Returns the integer that specifies the year of the specified date.'>"
				+ "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
				+ "<input name='date' desc='The datetime string.' req=true/>"
				+ "<output desc='The integer that specifies the year of the specified date.' xs:type='int'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException
	{
		if(args.length != 1) 
		{
			throw new RSBException("YEAR", "You must set one parameter.");
		}	
	    // Passing an empty args array makes year run with a null input format.
	    return yearFormatter.format(args[0], new String[] {});
	}
	
}
