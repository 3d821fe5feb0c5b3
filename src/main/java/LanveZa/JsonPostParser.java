package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * Reads a JSON object posted to the engine into an item: each member becomes an attribute (an array gives
 * several values, a nested object "a": {"b": 1} gives a:b), an OData "d" wrapper is skipped.
 */
public class JsonPostParser {
  private String text;
  private int pos;

  public void parse(PropertyBag bag, String content) throws RSBException {
    text = content;
    pos = 0;
    skip();
    if (peek() != '{') {
      throw error("a JSON object");
    }
    object(bag, null);
  }

  private void object(PropertyBag bag, String prefix) throws RSBException {
    pos++;
    skip();
    if (peek() == '}') {
      pos++;
      return;
    }
    while (true) {
      skip();
      String key = string();
      skip();
      expect(':');
      skip();
      String name = prefix == null ? key : prefix + ":" + key;
      if (peek() == '{') {
        object(bag, prefix == null && key.equals("d") ? null : name);
      } else if (peek() == '[') {
        pos++;
        skip();
        while (peek() != ']') {
          bag.addValue(name, value());
          skip();
          if (peek() == ',') pos++;
          skip();
        }
        pos++;
      } else {
        String v = value();
        if (v != null) bag.addValue(name, v);
      }
      skip();
      if (peek() == ',') { pos++; continue; }
      expect('}');
      return;
    }
  }

  private String value() throws RSBException {
    if (peek() == '"') return string();
    int start = pos;
    while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
    String v = text.substring(start, pos);
    if (v.length() == 0) throw error("a value");
    return v.equals("null") ? null : v;
  }

  private String string() throws RSBException {
    expect('"');
    StringBuilder sb = new StringBuilder();
    while (pos < text.length() && text.charAt(pos) != '"') {
      char c = text.charAt(pos++);
      if (c == '\\' && pos < text.length()) {
        c = text.charAt(pos++);
        if (c == 'u' && pos + 4 <= text.length()) { c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16); pos += 4; }
        else if (c == 'n') c = '\n';
        else if (c == 't') c = '\t';
        else if (c == 'r') c = '\r';
        else if (c == 'b') c = '\b';
        else if (c == 'f') c = '\f';
      }
      sb.append(c);
    }
    expect('"');
    return sb.toString();
  }

  private char peek() { return pos < text.length() ? text.charAt(pos) : 0; }
  private void skip() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

  private void expect(char c) throws RSBException {
    if (peek() != c) throw error("'" + c + "'");
    pos++;
  }

  private RSBException error(String what) {
    return new RSBException("rsb:post", "Invalid JSON data: expected " + what + " at position " + pos + ".");
  }
}
