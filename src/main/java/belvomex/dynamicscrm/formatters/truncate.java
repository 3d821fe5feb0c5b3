/*
 * Cuts the value to at most the number of characters given by the first argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class truncate extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | truncate(count)]' desc='Truncates the attribute value to the number of characters specified by the parameter.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<input name='count' desc='The number of characters in the resulting string.' required='true' />"
        + "<output desc='The truncated string.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws RSBException {
    // Needs at least one argument, and later ones are ignored.
    if (args.length < 1)
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

    // The count is parsed through parseIntOr with -1 as its fallback argument, and any negative
    // count leaves the value whole.
    int c = StringUtils.parseIntOr(args[0], -1);

    // "abcdef" with "3" gives "abc". With "6" or "10" the value is returned as is, and "0" gives
    // an empty string.
    if ((c >= 0) && (val.length() > c))
      val = val.substring(0, c);

    return val;
  }
}
