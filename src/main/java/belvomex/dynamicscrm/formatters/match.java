/*
 * Searches the attribute value with a regular expression and returns either the first match or the
 * match at a 0-based position. Option names in the third parameter become Java Pattern flags. When
 * there is no match, or the requested match does not exist, the result is an empty string.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class match extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(pattern[, index][, option])]'" +
                 " desc='Searches the string represented by the attribute value for an occurence of the regular expression supplied in the pattern parameter.'>" +
      "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" +
      "<input name='pattern' desc='The regular expression pattern to match.' required='true' />" +
      "<input name='index'   desc='The numbered index of the match to return.' default='0'/>" +
      "<input name='option'   desc='Comma-separated list of regular expression options. Some of the commonly used options are IgnoreCase, Multiline, Singleline, and IgnorePatternWhitespace.' default='' />" +
      "<output                     desc='The result of the regular expression match.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    if (values.length < 1) {
      throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
    }
    if (StringUtils.isEmpty(val)) {
      // An empty value is returned as it is, before the pattern is compiled.
      return val;
    }
    if (StringUtils.isEmpty(values[0])) {
      return "";
    }

    // Without a second parameter the index stays -1, which selects the first match. A second
    // parameter that fails to parse becomes 0, and the loop below then also returns the first
    // match.
    int index = -1;
    if (values.length > 1) {
      index = StringUtils.parseIntOr(values[1], 0);
    }

    int options = 0;
    if (values.length > 2) {
      // Option names are found by substring after lowercasing, so "IgnoreCase,Multiline" sets both
      // flags and unknown names are ignored.
      String optionStr = values[2].toLowerCase();
      if (optionStr.indexOf("singleline")             >= 0) {} // Singleline is accepted but not applied.
      if (optionStr.indexOf("multiline")             >= 0) { options |= Pattern.MULTILINE; }
      if (optionStr.indexOf("ignorecase")             >= 0) { options |= Pattern.CASE_INSENSITIVE; }
      // Pattern.COMMENTS makes unescaped whitespace and #-comments in the pattern ignored.
      if (optionStr.indexOf("ignorepatternwhitespace") >= 0) { options |= Pattern.COMMENTS; }
    }

    // An invalid pattern makes Pattern.compile throw PatternSyntaxException, which is unchecked
    // and leaves this method without being wrapped.
    Pattern pattern = options == 0 ?
      Pattern.compile(values[0]) :
      Pattern.compile(values[0], options)
    ;

    Matcher matcher = pattern.matcher(val);
    if (index < 0) {
      return matcher.find() ? matcher.group() : "";
    } else {
      // Check if the pattern matches for more than index times, return at that point.
      int ix = 0;
      // For "a1b22c333" with pattern \d+ and index 1, the matches are "1", "22" and "333". ix is 0
      // at "1" and 1 at "22", so "22" is returned; index 5 runs out of matches and gives "".
      while (matcher.find()) {
        if (ix == index) {
          return matcher.group();
        } else {
          ix++;
        }
      }
      return "";
    }
  }
}
