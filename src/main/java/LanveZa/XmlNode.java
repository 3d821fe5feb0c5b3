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
}
