/*
 * Filters a string down to its ASCII letters, keeping their order.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class toalpha extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns only the letters in a string.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='A string of letters.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    String res = "";
    char[] cTemp = val.toCharArray();

    for (int i = 0; i < cTemp.length; i++) {
      char cT = cTemp[i];

      // Only a-z and A-Z pass, so digits, spaces and accented letters are dropped. "a1-B" gives
      // "aB", and input with no letters gives an empty string.
      if (((cT >= 'a') && (cT <= 'z')) || ((cT >= 'A') && (cT <= 'Z'))) {
        res += cT;
      }
    }

    return res;
  }
}
