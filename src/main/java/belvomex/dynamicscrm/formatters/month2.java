/*
 * Answers MONTH(date) by checking that there is exactly one argument. It then delegates to a
 * shared month formatter.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class month2 extends function implements RSBFormatter {
  /**
   * A single static instance serves every call; month keeps no fields, so sharing it is consistent
   * with its code.
   */
  private static final month monthFormatter = new month();

  public String info() {
    return 
      "<rsb:info title='MONTH(date)' desc='Returns the integer that represents the month of the specified date.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='date' desc='The datetime string.' req=true/>" +
      "<output desc='The integer that represents the month of the specified date.' xs:type='int'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    if (values.length != 1) {
      throw new RSBException("MONTH", "You must set one parameter.");
    } else {
      // The empty parameter array means month always receives a null input format here.
      return monthFormatter.format(values[0], new String[]{});
    }
  }
}
