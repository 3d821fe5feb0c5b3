package LanveZa;

import java.util.Hashtable;

/**
 * One input, output or attr (kind INPUT, OUTPUT, DATA) of an rsb:info block; type is its data type (xs:type);
 * attributes holds all its XML attributes by name.
 */
public class ParamInfo {
  public String name;
  public String description = "";
  public String kind;
  public String type;
  public boolean required;
  public Hashtable attributes = new Hashtable();

  public ParamInfo(String kind, Hashtable attributes) {
    this.kind = kind;
    this.attributes = attributes;
    name = get("name");
    description = get("desc", get("description", ""));
    required = "true".equalsIgnoreCase(get("required"));
    type = get("xs:type", get("type"));
  }

  public String get(String key) {
    return (String) attributes.get(key);
  }

  public String get(String key, String dflt) {
    String v = get(key);
    return v == null ? dflt : v;
  }
}
