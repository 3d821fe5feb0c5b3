/*
 * Computes a four-character Soundex code from one argument. The first character is kept as
 * written, upper-cased. Each later consonant is mapped to a digit from 1 to 6. A digit is dropped
 * when it repeats the previous consonant's digit, or when it comes from the first character
 * itself. Vowels and other characters reset that previous digit, but H and W do not. Short codes
 * are padded with zeros.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class soundex extends function implements RSBFormatter {
	public String info() {
		return "<rsb:info title='SOUNDEX(character_expression)' desc='Returns the four-character Soundex code, based on how the string sounds when spoken.'>"+
		    "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />"+
			"<input name='character_expression' desc='The alphanumeric expression of character data.' req=true />" +
			"<output desc='The four-character Soundex code.'/>" +
			"</rsb:info>";
	}
	
	@Override
    public String format(String[] parameters) throws RSBException  
    {
        // Exactly one argument is accepted; none or several throw.
        if (parameters.length != 1)
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

        // A null or empty argument gives the all-zero code rather than an error.
        if (parameters[0] == null || parameters[0].length() == 0)
            return "0000";

		parameters[0] = parameters[0].toUpperCase();
		
		//Begins with the first letter of the characters
		String soundex = ""+parameters[0].charAt(0);
		
		// Holds the digit of the previous coded consonant, or 0 after a vowel or another
		// separating character. Adjacent equal digits collapse through it.
		char last = 0;
		// Stops as soon as four characters are built, so the rest of a long word is never read.
		// For "Robert": R, B gives 1, R gives 6, T gives 3, so the result is "R163".
		for(int i=0; i< parameters[0].length() && soundex.length()<4; i++)
		{
			int len = soundex.length();
			//ADD the number according to the following rules
			switch (parameters[0].charAt(i))
			{
			case 'B':
			case 'P':
			case 'F':
			case 'V':
				soundex = soundex+'1';
				break;
				
			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				soundex = soundex+'2';
				break;
			case 'D':
			case 'T':
				soundex = soundex+3;
				break;
				
			case 'L':
				soundex = soundex+4;
				break;
				
			case 'M':
			case 'N':
				soundex = soundex+5;
				break;
				
			case 'R':
				soundex = soundex+6;
				break;
			}
			// A digit was appended for this character, so it is checked for dropping.
			if (soundex.length() > len)
			{
				char code = soundex.charAt(len);
				// The first letter's own digit is removed because the letter already stands for
				// it. A repeated digit is removed too: "Ashcraft" gives A, S as 2, C as 2 dropped
				// because H does not reset, R as 6, F as 1, so "A261".
				if (i == 0 || code == last)
					soundex = soundex.substring(0, len);
				last = code;
			}
			else if (parameters[0].charAt(i) != 'H' && parameters[0].charAt(i) != 'W')
				last = 0;
		}
		
		// Pads short results, so "Lee" becomes "L000".
		while(soundex.length() < 4)
			soundex = soundex + '0';
		
		return soundex;
    }
}
