/*
 * Implements SMALLDATETIMEFROMPARTS: five integer arguments are parsed in order as year, month,
 * day, hour and minute, passed to a DateTimeBuilder with seconds set to zero, and formatted as
 * text. Each part is parsed in its own try block so that a failure names that part, and the first
 * bad part in this order is the one reported.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;
import LanveZa.DateTimeBuilder;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class smalldatetimefromparts extends function implements RSBFormatter 
{

	public String info() 
	{
		return "<rsb:info title='SMALLDATETIMEFROMPARTS(year, month, day, hour, minute)' " +
			   "desc='Returns the datetime value for the specified date and time.'>" +
		       "<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />" +
		       "<input name='year' desc='The integer expression specifying the year.' req='true'/>" +
		       "<input name='month' desc='The integer expression specifying the month.' req='true'/>" +
		       "<input name='day' desc='The integer expression specifying the day.' req='true'/>" +
		       "<input name='hour' desc='The integer expression specifying the hour.' req='true'/>" +
		       "<input name='minute' desc='The integer expression specifying the minute.' req='true'/>" +
		       "<output desc='The datetime value for the specified date and time.' xs:type='datetime'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException 
	{
		// The count is checked first so that every index read below is in range.
		if(args.length != 5)
			throw new RSBException(StringUtils.getClassName(this), "You must set five parameters.");
		
		int year = 0;
		try 
		{
			year = Integer.parseInt(args[0]);
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), "Year is not a valid value.");
		}
		
		int month = 0;
		try 
		{
			month = Integer.parseInt(args[1]);
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), "Month is not a valid value.");
		}
		
		int day = 0;
		try
		{
			day = Integer.parseInt(args[2]);
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), "Day is not a valid value.");
		}
		
		int hour = 0;
		try 
		{
			hour = Integer.parseInt(args[3]);
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), "Hour is not a valid value.");
		}
		
		int minute = 0;
		try
		{
			minute = Integer.parseInt(args[4]);
		} 
		catch (Exception e) 
		{
			throw new RSBException(StringUtils.getClassName(this), "Minute is not a valid value.");
		}
		// Seconds are fixed at 0, so the output always ends in ":00"; no range check is made here
		// on month, day, hour or minute, and the values go to DateTimeBuilder as parsed.
		DateTimeBuilder dt = new DateTimeBuilder(year, month, day, hour, minute, 0);
		return dt.format("yyyy-MM-dd HH:mm:ss");
	}
}
