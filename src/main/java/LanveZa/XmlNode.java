package LanveZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of the tree an XmlDocument builds; the type is the namespace prefix.
 */
public class XmlNode {
  String name;
  String prefix;
  String namespace = "";
  String qName;
  XmlNode parent;
  Vector attributes = new Vector();
  Vector children = new Vector();
  Hashtable<String, String> prefixes = new Hashtable<String, String>();
  StringBuilder text = new StringBuilder();
  /** Source offsets: outerStart/outerEnd around the tags, start/end around the content. */
  int outerStart, start, end, outerEnd;

  XmlNode(String qName) {
    int i = qName.indexOf(':');
    this.qName = qName;
    this.name = qName.substring(i + 1);
    this.prefix = i < 0 ? "" : qName.substring(0, i);
  }

  public String getName() { return name; }
  public String getNamespace() { return namespace; }
  public String getValue() { return text.toString(); }
  public String getType() { return prefix; }
  public XmlNode getParent() { return parent; }
  public XmlNode firstChild() { return children.isEmpty() ? null : (XmlNode) children.get(0); }

  public XmlNode nextSibling() {
    int i = parent == null ? -1 : parent.children.indexOf(this);
    return i < 0 || i + 1 >= parent.children.size() ? null : (XmlNode) parent.children.get(i + 1);
  }
}
