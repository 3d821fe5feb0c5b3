/*
 * Turns an integer code into a one-character string. A code that fails to parse or falls outside
 * the char range gives null.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class nchar extends function implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='NCHAR(integer_expression)'" +
                 " desc='Returns the Unicode character with the specified integer code as defined by the Unicode standard.'>" +
      "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
      "<input name='integer_expression' desc='The integer from 0 through 255. ' req=true/>" +
      "<output desc='The Unicode character corresponding to the specified integer code.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    if (values.length != 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
    } else if (values[0] == null) {
      // A null argument yields a string holding the NUL character, not null.
      return "\0";
    } else {
      // Starting at -1 sends codes that fail to parse into the out-of-range branch below.
      int code = -1;
      try {
        code = Integer.parseInt(values[0]);
      } catch(Exception e) {}
      // (1 << 16) - 1 is 65535, the largest char value. "65" gives "A", while "65536" or "-5"
      // gives null.
      if (code < 0 || code > ((1 << 16) - 1)) {
        return null;
      } else {
        return "" + (char)code;
      }
    }
  }
}
