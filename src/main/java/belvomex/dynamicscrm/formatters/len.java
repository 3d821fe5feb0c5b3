/*
 * Answers LEN by checking that there is exactly one argument. It then passes that string to a
 * shared getlength formatter with an empty parameter array.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class len extends function implements RSBFormatter {
  /**
   * A single static instance serves every len object and call, so getlength must not keep per-call
   * state.
   */
  private final static getlength lengthFormatter = new getlength();

  public String info() {
    return 
      "<rsb:info title='LEN(string_expression)'" +
                 " desc='Returns the number of characters of the specified string expression.'>" +
      "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
      "<input name='string_expression' desc='The string expression.' req='true'/>" +
      "<output desc='The number of characters of the specified string expression.' xs:type='int'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    if (values.length != 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
    } else {
      // The argument is passed on unchanged, including null, so how null is handled depends on
      // getlength.
      return lengthFormatter.format(values[0], new String[] {});
    }
  }
}
