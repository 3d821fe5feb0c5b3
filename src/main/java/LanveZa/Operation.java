package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBException;

/** The usage information of an operation or script, read from its rsb:info block. */
public class Operation {
  private static final Pattern TAG = Pattern.compile("<(/?)([\\w:.-]+)((?:\\s*[^\\s=<>/]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+))*)\\s*(/?)>");
  private static final Pattern ATTR = Pattern.compile("([^\\s=<>/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  public static final int FILTER_ALL = 0;
  public static final int FILTER_INPUT = 1;
  public static final int FILTER_OUTPUT = 2;
  public static final int FILTER_NAMESPACE = 3;

  public String name;
  private int filter = FILTER_ALL;
  private String mask = "*";
  public String title = "";
  public String methods = "";
  public String properties = "";
  public String usage = "";
  public String path = "";
  public String rootPath = "";
  public Vector params = new Vector();
  private String description = "";
  private String source = "";
  private String infoXml = "";
  private Vector inputs = new Vector();
  private Vector outputs = new Vector();
  private Vector groups = new Vector();
  private Hashtable namespaces = new Hashtable();

  public Operation(String name) {
    this.name = name;
  }

  /** Reads an rsb:info block; its unquoted attribute values are accepted. */
  public void setInfo(String info) {
    source = info == null ? "" : info;
    StringBuilder xml = new StringBuilder();
    Matcher m = TAG.matcher(source);
    boolean seenRoot = false;
    while (m.find()) {
      String tag = m.group(2), local = tag.substring(tag.indexOf(':') + 1);
      Hashtable attrs = parseAttributes(m.group(3));
      xml.append('<').append(m.group(1)).append(tag);
      for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
        String k = (String) e.nextElement();
        xml.append(' ').append(k).append("=\"").append(RsbUtils.xmlEscape((String) attrs.get(k))).append('"');
      }
      xml.append(m.group(4)).append('>');
      if (m.group(1).length() > 0) {
        continue;
      }
      if (!seenRoot && local.equals("info")) {
        seenRoot = true;
        title = get(attrs, "title", title);
        description = get(attrs, "desc", get(attrs, "description", description));
        methods = get(attrs, "methods", methods);
        properties = get(attrs, "other", get(attrs, "properties", properties));
        usage = get(attrs, "usage", usage);
        if (attrs.get("group") != null) {
          groups.add(attrs.get("group"));
        }
      } else if (local.equals("input") || local.equals("attr")) {
        ParamInfo p = new ParamInfo(local.equals("attr") ? "DATA" : "INPUT", attrs);
        inputs.add(p);
        params.add(p);
      } else if (local.equals("output")) {
        outputs.add(new ParamInfo("OUTPUT", attrs));
      } else if (local.equals("ns") && attrs.get("prefix") != null) {
        namespaces.put(attrs.get("prefix"), get(attrs, "name", get(attrs, "uri", "")));
      }
    }
    infoXml = xml.toString();
  }

  public void parseInfo(String info) { setInfo(info); }
  public void setInfoXml(String info) { setInfo(info); }
  public void setFilter(int filter) { this.filter = filter; }
  public void setMask(String mask) { this.mask = mask == null || mask.length() == 0 ? "*" : mask; }

  /** Pushes one item per input, output or namespace that passes the filter and the name mask. */
  public void writeTo(RequestContext req) throws RSBException {
    Vector rows = new Vector();
    if (filter == FILTER_ALL || filter == FILTER_INPUT) rows.addAll(inputs);
    if (filter == FILTER_ALL || filter == FILTER_OUTPUT) rows.addAll(outputs);
    for (int i = 0; i < rows.size(); i++) {
      ParamInfo p = (ParamInfo) rows.get(i);
      if (p.name == null || !WildcardMatcher.matches(p.name, mask, true)) {
        continue;
      }
      PropertyBag item = new PropertyBag();
      item.setSingleValue("name", p.name);
      item.setSingleValue("type", p.kind.equals("OUTPUT") ? "output" : "input");
      item.setSingleValue("description", p.description);
      item.setSingleValue("source", p.get("source"));
      item.setSingleValue("req", p.kind.equals("OUTPUT") ? null : "" + p.required);
      item.setSingleValue("def", p.get("default"));
      req.getPusher().push(req, item);
    }
    if (filter == FILTER_ALL || filter == FILTER_NAMESPACE) {
      for (Enumeration e = namespaces.keys(); e.hasMoreElements();) {
        String prefix = (String) e.nextElement();
        if (WildcardMatcher.matches(prefix, mask, true)) {
          PropertyBag item = new PropertyBag();
          item.setSingleValue("name", prefix);
          item.setSingleValue("type", "namespace");
          item.setSingleValue("description", (String) namespaces.get(prefix));
          req.getPusher().push(req, item);
        }
      }
    }
  }

  static Hashtable parseAttributes(String text) {
    Hashtable attrs = new Hashtable();
    Matcher a = ATTR.matcher(text == null ? "" : text);
    while (a.find()) {
      String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
      attrs.put(a.group(1), v.replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    }
    return attrs;
  }

  private static String get(Hashtable h, String key, String dflt) {
    Object v = h.get(key);
    return v == null ? dflt : (String) v;
  }

  /** Gives each input the item lacks its declared default. */
  public void apply(PropertyBag bag) {
    for (int i = 0; i < inputs.size(); i++) {
      ParamInfo p = (ParamInfo) inputs.get(i);
      String dflt = p.get("default", p.get("def"));
      if (dflt != null && p.name != null && bag.matchKeys(p.name, false).size() == 0) {
        bag.trySetAttribute(p.name, dflt);
      }
    }
  }

  public String getDescription() { return description; }
  public Vector getInputs() { return inputs; }
  public Vector getOutputs() { return outputs; }
  public Vector getGroups() { return groups; }
  public Hashtable getNamespaces() { return namespaces; }
  public String getSource() { return source; }
  /** The info as well-formed XML (attribute values quoted). */
  public String getInfoXml() { return infoXml; }
  public String getValidInfo() { return infoXml; }
}
