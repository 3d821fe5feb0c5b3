package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/**
 * A script attribute value: literal text with [item.attr | fmt(arg, 'arg') | ...] parts. The value of
 * item.attr runs through each formatter in turn; a missing value evaluates to "".
 */
public class ScriptExpression {
  private final String text;
  private final ScriptElement element;

  public ScriptExpression(String text, ScriptElement element) throws TagException {
    this.text = text == null ? "" : text;
    this.element = element;
    int depth = 0;
    for (int i = 0; i < this.text.length(); i++) {
      char c = this.text.charAt(i);
      if (c == '\\') i++;
      else if (c == '[') depth++;
      else if (c == ']' && depth > 0) depth--;
    }
    if (depth != 0) {
      throw new TagException("rsb:expression", "Unbalanced [ ] in \"" + text + "\".", element);
    }
  }

  public String toString() { return text; }

  public String evaluate(RequestContext req) throws RSBException {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        out.append(text.charAt(++i));
      } else if (c == '[') {
        int end = closing(text, i);
        String v = evaluatePart(req, text.substring(i + 1, end));
        out.append(v == null ? "" : v);
        i = end;
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static int closing(String s, int open) {
    int depth = 0;
    char quote = 0;
    for (int i = open; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '\'' || c == '"') quote = c;
      else if (c == '\\') i++;
      else if (c == '[') depth++;
      else if (c == ']' && --depth == 0) return i;
    }
    return s.length() - 1;
  }

  /** The value of "item.attr | f(a) | g()". */
  String evaluatePart(RequestContext req, String part) throws RSBException {
    Vector pipes = split(part, '|');
    String ref = ((String) pipes.get(0)).trim();
    String value = lookup(req, ref);
    for (int i = 1; i < pipes.size(); i++) {
      String call = ((String) pipes.get(i)).trim();
      int open = call.indexOf('(');
      String fname = (open < 0 ? call : call.substring(0, open)).trim();
      String[] args = new String[0];
      if (open >= 0) {
        String inner = call.substring(open + 1, call.lastIndexOf(')') > open ? call.lastIndexOf(')') : call.length());
        Vector list = inner.trim().length() == 0 ? new Vector() : split(inner, ',');
        args = new String[list.size()];
        for (int j = 0; j < args.length; j++) {
          args[j] = argument(req, ((String) list.get(j)).trim());
        }
      }
      value = req.getFormatterLoader().loadFormatter(fname, req).format(new String[] { value }, args);
    }
    return value;
  }

  private String argument(RequestContext req, String a) throws RSBException {
    if (a.length() >= 2 && (a.charAt(0) == '\'' || a.charAt(0) == '"') && a.charAt(a.length() - 1) == a.charAt(0)) {
      return a.substring(1, a.length() - 1);
    }
    return new ScriptExpression(a, element).evaluate(req);
  }

  /** The value of "item.attr", or of "attr" in the current item. */
  static String lookup(RequestContext req, String ref) throws RSBException {
    if (ref.length() == 0) {
      return null;
    }
    if (ref.charAt(0) == '\'' || ref.charAt(0) == '"') {
      return ref.substring(1, Math.max(1, ref.length() - 1));
    }
    int dot = ref.indexOf('.');
    PropertyBag bag = dot < 0 ? req.getCurrentItem() : req.findItem(ref.substring(0, dot));
    return bag == null ? null : bag.getValue(dot < 0 ? ref : ref.substring(dot + 1));
  }

  private static Vector split(String s, char sep) {
    Vector parts = new Vector();
    int depth = 0, start = 0;
    char quote = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '\'' || c == '"') quote = c;
      else if (c == '(' || c == '[') depth++;
      else if (c == ')' || c == ']') depth--;
      else if (c == sep && depth == 0) { parts.add(s.substring(start, i)); start = i + 1; }
    }
    parts.add(s.substring(start));
    return parts;
  }
}
