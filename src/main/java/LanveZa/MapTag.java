package LanveZa;

import java.util.Enumeration;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** rsb:map from to map="dst = src, ...": copies attributes, renamed; one '*' in src is carried into dst. */
public class MapTag implements ValueVisitor {
  private final ScriptElement element;
  private final ScriptExpression from, to, map;

  public MapTag(ScriptElement element) throws TagException {
    this.element = element;
    String f = element.getAttribute("from"), t = element.getAttribute("to"), m = element.getAttribute("map");
    if (f == null || t == null || m == null) {
      throw new TagException("rsb:map", "The 'from', 'to' and 'map' parameters must be specified.", element);
    }
    from = new ScriptExpression(f, element);
    to = new ScriptExpression(t, element);
    map = new ScriptExpression(m, element);
  }

  public void apply(RequestContext req) throws RSBException {
    PropertyBag source = req.findItem(from.evaluate(req));
    if (source == null) {
      throw new TagException("rsb:map", "The item " + from.evaluate(req) + " does not exist.", element);
    }
    PropertyBag target = req.getItem(to.evaluate(req));
    String[] rules = map.evaluate(req).split("[,;]");
    for (int r = 0; r < rules.length; r++) {
      int eq = rules[r].indexOf('=');
      if (eq < 0) {
        throw new TagException("rsb:map", "Invalid map rule \"" + rules[r].trim() + "\".", element);
      }
      String dst = rules[r].substring(0, eq).trim(), src = rules[r].substring(eq + 1).trim();
      int star = src.indexOf('*');
      for (Enumeration e = source.getAttributes().keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement(), raw = key;
        if (src.indexOf(':') < 0) {
          key = key.substring(key.indexOf(':') + 1); // an unprefixed rule matches the local name (crm:x as x)
        }
        String name = null;
        if (star < 0 && key.equalsIgnoreCase(src)) {
          name = dst;
        } else if (star >= 0 && key.length() >= src.length() - 1
            && key.toLowerCase().startsWith(src.substring(0, star).toLowerCase())
            && key.toLowerCase().endsWith(src.substring(star + 1).toLowerCase())) {
          name = dst.replace("*", key.substring(star, key.length() - (src.length() - star - 1)));
        }
        if (name != null) {
          target.putValues(name, new Vector((Vector) source.getAttributes().get(raw)));
        }
      }
    }
  }

  public String describe() { return element.name; }
}
