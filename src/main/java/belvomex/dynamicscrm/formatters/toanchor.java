/*
 * Wraps the value in an HTML named anchor whose name comes from the first argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class toanchor extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(url)]' desc='Creates a named anchor.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<input name='url' desc='The location of the resort.' required='true' /> "
        + "<output desc='The named anchor.' />" + "</rsb:info>";
  }

  /**
   * Needs at least one argument and ignores any beyond the first. The name and the value are
   * placed into the markup as given, so value "Top" with argument "top" gives <a
   * name="top">Top</a>.
   */
  @Override
  public String format(String val, String[] args) throws RSBException {
    if (args.length < 1)
      throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");

    return "<a name=\"" + args[0]+"\">" + val + "</a>";
  }
}
