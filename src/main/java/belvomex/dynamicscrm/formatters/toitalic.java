/*
 * Wraps the value in HTML italic tags.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class toitalic extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Renderes the text represented by the attribute value in italics.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<output desc='The text rendered in italic typeface.' />" + "</rsb:info>";
  }

  /**
   * Ignores args and inserts the value as given. "note" becomes <i>note</i>, and an empty value
   * gives <i></i>.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    return "<i>" + val + "</i>";
  }
}
