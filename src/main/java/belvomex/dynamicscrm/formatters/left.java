/*
 * Returns the leftmost characters of a string. The first argument is the string and the second is
 * a count; a null string gives null.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class left extends function implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='LEFT ( character_expression , integer_expression )'" + 
                 " desc='Returns the specified number of characters counting from the left of the specified string.'>" +
      "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
      "<input name='character_expression' desc='The character expression.' required='true' />" +
      "<input name='integer_expression' desc='The positive integer that specifies how many characters will be returned counting from the left of character_expression.' required='true' />" + 
      "<output desc='The substring.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    // Exactly two arguments are required, and the count is checked before the string is used.
    if (values.length != 2) {
      throw new RSBException("left", "You can must set two parameters.");
    } else if (values[0] == null) {
      return null;
    } else {
      String val = values[0];
      // Starting at -1 means a count that fails to parse reaches the negative check and raises the
      // error instead of being treated as zero.
      int len = -1;
      try {
        len = Integer.parseInt(values[1]);
      } catch(Exception e) {}
      if (len < 0) {
        throw new RSBException("left", "You must provide a positive number for the count value.");
      } else {
        // Math.min caps the count at the string length, so "abc" with 2 gives "ab", with 5 gives
        // "abc", and with 0 gives "".
        return val.substring(0, Math.min(val.length(), len));
      }
    }
  }
}
