/*
 * Passes the value to StringUtils.trimTrailingWhitespace and returns its result.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class trimend extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Trims trailing white space from an attribute.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='The trimmed string.'/>" + "</rsb:info>";
  }

  /**
   * The white-space rule lives entirely in the helper. This method adds no checks of its own and
   * ignores args.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    return StringUtils.trimTrailingWhitespace(val);
  }
}
