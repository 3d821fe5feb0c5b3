/*
 * Splits the attribute value on a delimiter and returns the token at a 1-based index. Negative
 * indexes count from the end. Index zero, an empty value or an index out of range gives an empty
 * string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/*
 *  rss:attr| lsplit (delimiter, index)
 */
public class lsplit extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(delimiter, index)]'" +
                 " desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the left.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />" +
      "<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />" +
      "<output desc='The requested token.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 2) {
      throw new RSBException(StringUtils.getClassName(this), "F" + "You must set two parameters.");
    }
    // Get the index by using the second parameter. If the second parameter cannot be parsed for a
    // number we set the default to 1.
    int index = StringUtils.parseIntOr(values[1], 1);
    // Zero is neither a valid 1-based position nor a negative offset from the end.
    if (index == 0) {
      return "";
    } else if (StringUtils.isEmpty(val)) {
      return "";
    } else {
      // An empty delimiter falls back to a single space.
      String delim = StringUtils.isEmpty(values[0]) ? " " : values[0];
      // The tokens come from StringUtils.splitTrimmed, and the index is checked against however
      // many it returns.
      String[] splits = StringUtils.splitTrimmed(val, false, delim);
      int len = splits.length;

      // With three tokens a, b and c: index 2 maps to slot 1, giving "b"; index -1 maps to -1+3=2,
      // giving "c"; index -3 maps to 0, giving "a"; index 4 or -4 gives "".
      if (index >= 1 && index <= len) {
        index = index - 1;
      } else if (index < 0 && (index + len) >= 0) {
        index = index + len;
      } else {
        return "";
      }
      return splits[index];
    }
  }
}
