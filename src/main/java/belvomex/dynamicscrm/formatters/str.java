/*
 * Implements STR, which converts a number to text within a total width. The sign takes one
 * position of that width. Without a decimal count, the number is rounded half up to an integer.
 * With one, the integer part is truncated and decimals fill the remaining width, up to the
 * requested count. An integer part that does not fit yields a run of asterisks as long as the
 * width.
 */
package belvomex.dynamicscrm.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class str extends function implements RSBFormatter
{
	public String info() {
		return "<rsb:info title='STR ( float_expression [ , length [ , decimal ] ] )' desc='Returns the character data converted from the numeric data. For example, STR(123.45, 6, 1) returns 123.5.'>"+
				"<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />"+
				"<input name='float_expression' desc='The float expression.' req='true' />" +
				"<input name='length' desc='The optional total length to return. This includes decimal point, sign, digits, and spaces. The default is 10.'/>" +
				"<input name='decimal' desc='The optional number of places to the right of the decimal point. The decimal must be less than or equal to 16.'/>" +
				"<output desc='The string.'/>" +
				"</rsb:info>";
	}

	@Override
    public String format(String[] parameters) throws RSBException 
    {
        // One to three arguments are accepted: number, width and decimal count.
        if (parameters.length < 1)
            throw new RSBException("STR", "You must set one parameter.");

        if (parameters.length > 3)
            throw new RSBException("STR", "You can set at most three parameters.");

        double num;
        try {
            num = Double.parseDouble(parameters[0]);
        } catch (Exception ex) {
            throw new RSBException("STR", "You must provide a number to convert.");
        }

        int length;
        // A width that is given must parse as a non-negative integer. Without one, the width is
        // 10.
        if (parameters.length > 1) {
            length = -1;
            try {
                length = Integer.parseInt(parameters[1]);
            } catch(Exception e) {}
            if (length < 0)
                throw new RSBException("STR", "You must provide a positive number for the length.");
        } else {
            length = 10;
        }
        
        // A width of zero gives null instead of a string.
        if (length == 0)
            return null; // A zero length yields null

        // -1 means no decimal count was given. A given count must be non-negative and is capped at
        // 16.
        int decimal;
        if (parameters.length > 2) {
            decimal = -1;
            try {
                decimal = Integer.parseInt(parameters[2]);
            } catch(Exception e) {}
            if (decimal < 0)
                throw new RSBException("STR", "You must provide a positive number for the decimal parameter.");
            if (decimal > 16)
                decimal = 16;
        } else {
            decimal = -1;
        }
        
        String leadSign = "";
        // The sign is added back at the end. It takes one position, so STR(-12.6, 3) leaves two
        // for "13" and returns "-13".
        if (num < 0)
        {
            num = Math.abs(num);
            length--;
            leadSign = "-";
        }
        
        // With no decimals the integer part is rounded, so 123.5 becomes 124. Otherwise it is
        // floored, and the fraction is handled below.
        long integerPortionLong = str.floorToLong(decimal <= 0 ? str.roundToScale(0, num) : Math.floor(num));
        String           res = "";
        // For example, STR(12345, 3) returns "***".
        if (str.longToString(integerPortionLong).length() > length)
        {
            //integer part does not fit, so fill with asterisks
            while(length-- > 0) res += "*";
            return res;
        }
            
        res = str.longToString(integerPortionLong);
        // Width still free after the integer digits.
        int remLen = length - res.length();
        if (decimal <= 0)
        {
            return leadSign + res;
        }
        // At least two free positions are needed for the point and one digit. Otherwise only the
        // integer is returned.
        if (remLen <= 1)
        {
            return leadSign + res;
        }
        
        // Reserves one position for the decimal point.
        remLen--;
        // STR(123.45, 6, 1): integer "123" leaves 3, minus the point leaves 2. The scale is min(2,
        // 1) = 1, so the result is "123.5". valueOf rounds the decimal text of the double.
        BigDecimal rounded = BigDecimal.valueOf(num).setScale(Math.min(remLen, decimal), RoundingMode.HALF_UP);
        // Rounding can carry into a new integer digit and overflow the width. In that case one
        // decimal place is dropped and the value is rounded again.
        if (rounded.toPlainString().length() > length)
            rounded = BigDecimal.valueOf(num).setScale(Math.max(rounded.scale() - 1, 0), RoundingMode.HALF_UP);
        return leadSign + rounded.toPlainString();
    }
	
	
	private static String longToString(long num)
	{
		return num +"";
	}
	

	/**
	 * longValue truncates toward zero. The argument here is never negative, so this equals the
	 * floor.
	 */
	private static long floorToLong(double num)
	{
		return new Double(num).longValue();
	}
	
	
	/**
	 * new BigDecimal(double) takes the exact binary value, so a decimal half may round either way.
	 */
	private static double roundToScale(int scale, double input)
	{
	    return new BigDecimal(input).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
