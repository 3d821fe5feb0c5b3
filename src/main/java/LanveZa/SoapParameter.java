package LanveZa;

/** A SOAP method parameter: element name, inner value and attribute text. */
public class SoapParameter {
  private final String name;
  private final String value;
  private final String attributes;

  public SoapParameter(String name, String value) {
    this(name, value, "");
  }

  public SoapParameter(String name, String value, String attributes) {
    this.name = name;
    this.value = value;
    this.attributes = attributes;
  }

  public String getName() { return name; }
  public String getValue() { return value; }
  public String getAttributes() { return attributes; }
}
