package LanveZa;

import java.util.Vector;

/** An element of a parsed script; action is what ElementBinder bound it to. */
public class ScriptElement {
  /** Per-script settings: the folder relative includes resolve against. */
  public static class Settings { public String baseFolder; }
  /** What an element knows of its script: the script an rsb:include resolved at parse time. */
  public static class Context { public ScriptNode script; }
  public ScriptElement parent;
  public String namespace;
  public String name;
  public String tagName;
  public String prefix;
  public String localName;
  public Vector attributes;
  public Vector children;
  public StringBuffer content = new StringBuffer();
  public ValueVisitor action;
  public Object scope;
  public int startPos;
  public int endPos;
  /** The parser the element was read by: its offset is where the script's own text starts in the parsed input. */
  public XmlDocument source;
  public Settings settings = new Settings();
  private final Context context = new Context();
  private final Vector includes = new Vector();

  public ScriptElement(ScriptElement parent, String namespace, String name, String prefix, String localName,
      Vector attributes, Vector children, int startPos, int endPos, XmlDocument document, int position) {
    this.parent = parent;
    this.namespace = namespace;
    this.name = this.tagName = name;
    this.prefix = prefix;
    this.localName = localName;
    this.attributes = attributes;
    this.children = children;
    this.startPos = startPos;
    this.endPos = endPos;
    this.source = document;
  }

  public ScriptElement getParent() { return parent; }
  public Context getContext() { return context; }
  /** Keeps the root of a script included here. */
  public void registerRoot(ScriptElement root) { includes.add(root); }
  /** Makes an included root a child scope of the including element. */
  public void bindTo(ScriptElement host) { parent = host; }
  public Vector getChildren() { return children; }
  public String getContent() { return content.toString(); }
  public void addChild(ScriptElement child) { children.add(child); }

  public String getAttribute(String attrName) {
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) attributes.get(i);
      if (a.getName().equalsIgnoreCase(attrName)) {
        return a.getValue();
      }
    }
    return null;
  }

  /** Runs the actions of the child elements in order. */
  public void applyChildren(RequestContext req) throws belvomex.dynamicscrm.RSBException {
    for (int i = 0; i < children.size(); i++) {
      ValueVisitor v = ((ScriptElement) children.get(i)).action;
      if (v != null) {
        v.apply(req);
      }
    }
  }

  /** The element as XML text (used to hand rsb:info to Operation). */
  public String toXml() {
    StringBuilder sb = new StringBuilder("<").append(name);
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) attributes.get(i);
      String n = a.getType().length() > 0 ? a.getType() + ":" + a.getName() : a.getName();
      sb.append(' ').append(n).append("=\"").append(RsbUtils.xmlEscape(a.getValue())).append('"');
    }
    sb.append('>');
    for (int i = 0; i < children.size(); i++) {
      ScriptElement c = (ScriptElement) children.get(i);
      if (!c.name.equals("rsb:print") && !c.name.equals("rsb:sign")) {
        sb.append(c.toXml());
      }
    }
    return sb.append("</").append(name).append('>').toString();
  }
}
