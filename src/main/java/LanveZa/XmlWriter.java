package LanveZa;

import java.util.Hashtable;
import java.util.Vector;

/** Renders an item as an RSS &lt;item&gt; or Atom &lt;entry&gt;, or feed properties as channel elements. */
public class XmlWriter {
  public boolean declareNamespaces = true;
  public boolean atomStyle;
  public boolean wrapElement;
  private final Hashtable namespaces;
  private final PropertyBag item;

  public XmlWriter(Hashtable namespaces, boolean feedProperties, PropertyBag item) {
    this.namespaces = namespaces;
    this.item = item;
    this.wrapElement = !feedProperties;
  }

  public String render() {
    return toXml();
  }

  public String toXml() {
    StringBuffer xml = new StringBuffer();
    String tag = atomStyle ? "entry" : "item";
    if (wrapElement) {
      xml.append('<').append(tag);
      if (declareNamespaces) {
        xml.append(RsbUtils.declareNamespaces(item, namespaces, false));
      }
      xml.append('>');
    }
    Vector keys = item.matchKeys(null, false);
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.elementAt(i);
      String name = key.startsWith("rss:") ? key.substring(4) : key.indexOf(':') < 0 ? "x:" + key : key;
      if (atomStyle && name.equals("description")) {
        name = "summary";
      }
      Vector values = item.findValues(key, true);
      for (int j = 0; j < values.size(); j++) {
        String value = RsbUtils.xmlEscape((String) values.elementAt(j));
        if (atomStyle && name.equals("link")) {
          xml.append("<link href=\"").append(value).append("\"/>");
        } else {
          xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        }
      }
    }
    if (wrapElement) {
      xml.append("</").append(tag).append(">\n");
    }
    return xml.toString();
  }
}
