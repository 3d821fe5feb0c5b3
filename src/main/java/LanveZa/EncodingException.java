package LanveZa;

public class EncodingException extends CodedException {
  public EncodingException(int code, String message) { super(code, message); }
}
