/*
 * Returns its single argument in lowercase, and a null argument stays null.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class lower extends function implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='LOWER ( character_expression )'" +
                 " desc='Returns the character expression with the uppercase character data converted to lowercase.'>" +
      "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" +
      "<input name='character_expression' desc='The character expression.' required='true' />" +
      "<output desc='The string in lowercase.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String[] values) throws RSBException {
    // The count check comes before the null check, so a wrong argument count throws even when the
    // value is null.
    if (values.length != 1) {
      throw new RSBException("lower", "You must set one parameter.");
    }

    if (values[0] == null) {
      return null;
    } else {
      // toLowerCase() with no argument uses the JVM default locale's rules, so the result can
      // differ between locales.
      return values[0].toLowerCase();
    }
  }
}
