package LanveZa;

/** A signature that does not verify. */
public class XmlSignatureError extends CodedException {
  public XmlSignatureError(int code, String message) { super(code, message); }
}
