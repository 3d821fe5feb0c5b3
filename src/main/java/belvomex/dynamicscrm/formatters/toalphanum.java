/*
 * Filters a string down to its ASCII letters and digits, keeping their order.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class toalphanum extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns only the alphanumeric characters in a string.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='An alphanumeric string.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    String res = "";
    char[] cTemp = val.toCharArray();

    for (int i = 0; i < cTemp.length; i++) {
      char cT = cTemp[i];

      // Letters a-z, A-Z and digits 0-9 pass and everything else is dropped. "R2-D2 x" gives
      // "R2D2x", and input with none of these gives an empty string.
      if (((cT >= 'a') && (cT <= 'z')) || ((cT >= 'A') && (cT <= 'Z')) || ((cT >= '0') && (cT <= '9'))) {
        res += cT;
      }
    }

    return res;
  }
}
