package LanveZa;

import java.util.regex.Matcher;

class RegexMatch {
  private final Matcher m;
  private final boolean found;

  RegexMatch(String subject, Matcher m) {
    this.m = m;
    this.found = m.find();
  }

  public boolean isMatch() {
    return found;
  }

  public String group(int i) {
    return found ? m.group(i) : null;
  }

  public String replace(String replacement) {
    return m.replaceAll(replacement);
  }
}
