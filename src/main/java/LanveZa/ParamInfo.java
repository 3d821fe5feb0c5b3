package LanveZa;

import java.util.Hashtable;

/** One input, output or attr of an rsb:info block; attributes holds all its XML attributes by name. */
public class ParamInfo {
  public String name;
  public String description = "";
  public String type;
  public boolean required;
  public Hashtable attributes = new Hashtable();

  public ParamInfo(String kind, Hashtable attributes) {
    this.type = kind;
    this.attributes = attributes;
    name = get("name");
    description = get("desc", get("description", ""));
    required = "true".equalsIgnoreCase(get("required"));
  }

  public String get(String key) {
    return (String) attributes.get(key);
  }

  public String get(String key, String dflt) {
    String v = get(key);
    return v == null ? dflt : v;
  }
}
