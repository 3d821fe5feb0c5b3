/*
 * Wraps the value in an HTML hyperlink whose target comes from the first argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tolink extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(url)]' desc='Creates a link to the resource specified by the parameter.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<input name='url' desc='The location of the resource.' required='true' /> "
        + "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" + "</rsb:info>";
  }

  /**
   * Needs at least one argument and ignores the rest. Target and value are concatenated as given,
   * so value "Home" with argument "page.html" gives <a href="page.html">Home</a>.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    if (args.length < 1)
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

    return "<a href=\"" + args[0] + "\">" + val + "</a>";
  }
}
