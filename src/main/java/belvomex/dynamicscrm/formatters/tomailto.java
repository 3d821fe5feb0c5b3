/*
 * Wraps the value in an HTML mailto link built from an address argument and an optional subject
 * argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tomailto extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(email[, subject])]' desc='Creates a mail-to link to the email address specified by the parameter.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<input name='email' desc='The email address of the recipient.' required='true' />"
        + "<input name='subject' desc='An optional default subject to use for the the email.' />"
        + "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" + "</rsb:info>";
  }

  /**
   * Needs at least one argument. With two or more, the second is appended after "?subject=" and
   * any further ones are ignored. Address, subject and value are all concatenated as given, and
   * the value becomes the link text.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    if (args.length < 1)
      throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");

    if (args.length > 1)
      return "<a href=\"mailto:" + args[0] + "?subject=" + args[1] + "\">" + val + "</a>";
    else
      return "<a href=\"mailto:" + args[0] + "\">" + val + "</a>";
  }
}
