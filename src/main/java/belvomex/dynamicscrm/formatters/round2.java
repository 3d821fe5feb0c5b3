package belvomex.dynamicscrm.formatters;

import LanveZa.NumberUtils;

import java.text.DecimalFormat;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Returns a numeric_expression, rounded to the specified length or precision. The function parameter 
 * is the type of operation to perform. When function is omitted or has a value of 0 (default), numeric_expression 
 * is rounded. When a value other than 0 is specified, numeric_expression is truncated. 
 * The result is formatted with as many decimal places as the input numeric_expression has.
 * 
 */
public class round2 extends function implements RSBFormatter 
{
	public String info() 
	{
		return "<rsb:info title='ROUND ( numeric_expression , length [ ,function ] )' " +
	           "desc='Returns the numeric value rounded to the specified length or precision.'>" +
	           "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" +
	           "<input name='numeric_expression' desc='The expression of a numeric data type.' required='true' />" +
	           "<input name='length' desc='The precision to round the numeric expression to.' required='true' />" +
	           "<input name='function' desc='Optional type of operation to perform. When the function parameter is omitted " +
	           		"or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, " +
	           		"numeric_expression is truncated.' />" +
	           "<output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException 
	{
		// Accepts two or three arguments.
		if (args.length < 2)
			throw new RSBException("ROUND", "You can set two parameters.");
		else if (args.length > 3)
			throw new RSBException("ROUND", "You can set at most three parameters.");
		
		int precLength = 0;
		// Counts the characters written after the first '.' in the raw text. Example: "12.3400"
		// gives 4. This count later fixes the output's decimal places.
		int pointIdx = args[0].indexOf('.');
		if (pointIdx > -1)
			precLength = args[0].substring(pointIdx + 1).length();
		
		double[] num = new double[1];
		if (!NumberUtils.tryParseDouble(args[0], num))
			NumberUtils.failNumberCast("ROUND", args[0]);
		
		int[] precision = new int[1];
		if (!NumberUtils.tryParseInt(args[1], precision))
			NumberUtils.failIntCast("ROUND", args[1]);
		
		boolean truncate = false;
		int[] trunc = new int[1];
		if (args.length > 2)
		{
			if (!NumberUtils.tryParseInt(args[2], trunc))
				NumberUtils.failIntCast("ROUND", args[2]);
			truncate = trunc[0] != 0;
		}
		
		// First rounds to the number of decimals written in the input, before the requested
		// precision is applied.
		double result = NumberUtils.roundTo(precLength, num[0]); 
        
        // Any nonzero function argument truncates through floorTo. Otherwise, and when the
        // argument is omitted, the value is rounded.
        if (truncate)
            result = NumberUtils.floorTo(precision[0], result);
        else
            result = NumberUtils.roundTo(precision[0], result);
        
        // With "#" as the integer part, values below 1 print with no leading zero, as in ".50".
        String format = result == 0.0 ? "0" : "#";
        // The output always keeps the input's decimal count. Example: "12.3456" with length 2
        // rounds to 12.35 and, through "#.0000", prints "12.3500".
        if (precLength > 0)
            format += "." + new replicate().format(new String[]{"0", "" + precLength});
        
        // DecimalFormat uses the default locale's symbols, so the separator follows that locale.
        return new DecimalFormat(format).format(result);
	}	
}
