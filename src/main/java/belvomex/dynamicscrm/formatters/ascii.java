/*
 * Returns the numeric code of the first character of the first input element as text. An empty
 * array, a null first element or an empty string gives "0", and any elements after the first are
 * ignored.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

// ASCII(character_expression)
public class ascii extends function implements RSBFormatter {

    public String info()
    {
      return "<rsb:info title='ASCII(character_expression)' desc='Returns the ASCII code value of the leftmost character of the character expression.'>" + 
             "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
             "<input name='character_expression' desc='The character expression.' req='true' />" +
             "<output desc='The ASCII code value of the leftmost character of the character expression.' xs:type='int'/>" + 
             "</rsb:info>"; 
    }

    @Override
    public String format(String [] input) throws RSBException {
       if (input.length > 0 && input[0] != null && input[0].length() > 0) {
           // charAt returns a UTF-16 code unit, so "Abc" gives "65", non-ASCII text gives values
           // above 127, and a character outside the BMP yields its high surrogate.
           char c = input[0].charAt(0);
           return ((int) c) + "";
       } else {
           return "0";
       }
    }

}
