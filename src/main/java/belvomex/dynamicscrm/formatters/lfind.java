/*
 * Returns, as a string, the index of the first place the substring occurs in the attribute value.
 * The search starts at an optional index that is first forced into the value's range, and -1 means
 * not found.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Returns the lowest index at which the substring is found.
//@Usage  : [rss:attr | lfind(substring[, startindex]) ]
public class lfind extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(substring[, startindex]) ]'" +
                 " desc='Returns the lowest index at which the substring is found in the attribute value.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='substring' desc='The string to search for in the original value.' required='true' />" +
      "<input name='startindex' desc='The index at which to start the search.' default='0' />" +
      "<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
    } else {
      int startIndex = 0;
      if (values.length > 1) {
        // A start index that fails to parse falls back to 0, the same as leaving it out.
        startIndex = StringUtils.parseIntOr(values[1], 0);
      }
      // The upper clamp must come first: for an empty value, length-1 is -1 and the next line
      // lifts it back to 0. For "abc", a start of 10 becomes 2 and a start of -3 becomes 0.
      startIndex = Math.min(startIndex, val.length()-1);
      startIndex = Math.max(startIndex, 0);
      // indexOf returns -1 when there is no match at or after startIndex.
      return StringUtils.intToString(val.indexOf(values[0], startIndex));
    }
  }
}
