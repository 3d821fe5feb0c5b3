/*
 * Answers LTRIM by checking that there is exactly one argument. It then passes that string to a
 * shared trimstart formatter with no extra parameters.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class ltrim extends function implements RSBFormatter {

  /**
   * A single static instance serves every ltrim object and call, so trimstart must not keep
   * per-call state.
   */
  private final static trimstart trimStartFormatter = new trimstart();

  public String info() {
    return 
      "<rsb:info title='LTRIM(character_expression)'" + 
                 " desc='Returns the character expression with leading blanks removed.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='character_expression' desc='The character expression.' req='true'/>" +
      "<output desc='The character expression with leading blanks removed.'/>" +
      "</rsb:info>"
    ; 
  }

  @Override
  public String format(String[] values) throws RSBException {
    if (values.length != 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
    } else {
      // The argument is passed on unchanged, including null, so how null is handled depends on
      // trimstart.
      return trimStartFormatter.format(values[0], new String[] {});
    }
  }
}
