package LanveZa;

/**
 * An entity declared in the document type.
 */
public class XmlEntity {
  private String name;
  private String value;

  XmlEntity(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
