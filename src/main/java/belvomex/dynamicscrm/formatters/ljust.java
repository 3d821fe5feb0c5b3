/*
 * Pads the attribute value on the right with a fill character until it reaches the requested
 * width. A value already that long or longer is returned unchanged.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Left justifies the string in a field of the given width.  Padding is done 
//          using the fillChar specified by the second parameter.
//@Usage  : [rss:attr | ljust(width[, character])]
public class ljust extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(width[, character])]'" +
                 " desc='Returns the attribute value left justified in a string of length specified by the second parameter. " + 
                         "Padding is done using the fillchar specified by the first parameter.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='width'     desc='The total width of the output string.' required='true'/>" +
      "<input name='character' desc='The character used for padding. If not specified this defaults to a space.' default=' ' />" +
      "<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
    } else {
      char fillChar = ' ';
      // Only the first character of the second parameter is used, and an empty second parameter
      // keeps the default space.
      if (values.length > 1 && values[1].length() > 0) {
        fillChar = values[1].charAt(0);
      }
      // A width that fails to parse becomes 0, and since no length is below 0 the value comes back
      // unchanged.
      int justify = StringUtils.parseIntOr(values[0], 0);
      if (val.length() < justify) {
        // The number of fill characters is the gap between the width and the current length. For
        // example, "ab" with width 5 and fill '*' gets 3 of them.
        int justLen = justify - val.length();
        String add = "";
        for (int i = 0; i < justLen; i++) {
          add = add + fillChar;
        }
        // The padding goes after the value, which leaves the text on the left: "ab" becomes
        // "ab***".
        return val + add;
      } else {
        // No need for justification.
        return val;
      }
    }
  }
}
