/*
 * Wraps the value in HTML bold tags.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tobold extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Renders the text represented by the attribute value in bold typeface.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<output desc='The text rendered in bold typeface.' />" + "</rsb:info>";
  }

  /**
   * Ignores args and inserts the value as given. "Hi" becomes <b>Hi</b>, and an empty value gives
   * <b></b>.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    return "<b>" + val + "</b>";
  }
}
