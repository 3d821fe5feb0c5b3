package LanveZa;

/**
 * An attribute of an XML element; the type is the namespace prefix.
 */
public class XmlAttribute {
  String name;
  String prefix;
  String namespace;
  String value;

  XmlAttribute() {
    this("", "", "");
  }

  XmlAttribute(String name, String prefix, String value) {
    this.name = name;
    this.prefix = prefix;
    this.value = value;
  }

  public String getName() { return name; }
  public String getValue() { return value; }
  public String getType() { return prefix; }
  public String getNamespace() { return namespace; }
}
