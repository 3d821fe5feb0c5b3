package LanveZa;

public class Asn1Exception extends CodedException {
  public Asn1Exception(int code, String message) { super(code, message); }
}
