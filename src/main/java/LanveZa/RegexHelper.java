package LanveZa;

import java.util.regex.Pattern;

/**
 * Thin wrapper around a compiled {@link Pattern}.
 */
class RegexHelper {
  private int flags = 0;
  private Pattern p = null;

  /**
   * Creates a new wrapper around <code>Pattern.compile</code> method.
   *
   * @param expression regular expression to search.
   */
  public RegexHelper(String expression) {
    this(expression, 0);
  }

  /**
   * Creates a new wrapper around <code>Pattern.compile</code> method.
   *
   * @param expression regular expression to search.
   * @param options    A configuration value, which is a bitmask of
   *                   zero or more of the following flag values:
   *                   <ul>
   *                   <li><b>1</b>: dot matches all characters</li>
   *                   <li><b>2</b>: multiline (ignored when 1 is set)</li>
   *                   <li><b>4</b>: case insensitive</li>
   *                   </ul>
   */
  public RegexHelper(String expression, int options) {
    this.flags = 0;
    // Bit 1 wins over bit 2: options 3 gives DOTALL only, and options 5 gives DOTALL plus
    // CASE_INSENSITIVE.
    if ((options & 1) == 1) {
      this.flags |= Pattern.DOTALL;
    } else if ((options & 2) == 2) {
      this.flags |= Pattern.MULTILINE;
    }

    if ((options & 4) == 4) {
      this.flags |= Pattern.CASE_INSENSITIVE;
    }

    // An invalid expression makes the constructor throw PatternSyntaxException.
    this.p = Pattern.compile(expression, flags);
  }

  public RegexMatch match(String subject) {
    return new RegexMatch(subject, p.matcher(subject));
  }

  /**
   * pattern is a regular expression, not a literal. With no match, the same source instance is
   * returned.
   */
  public static String replacePattern(String source, String pattern, String replacement) {
    RegexHelper rh = new RegexHelper(pattern, 0);
    RegexMatch rm = rh.match(source);

    if (!rm.isMatch()) {
      return source;
    }

    return rm.replace(replacement);
  }
}
