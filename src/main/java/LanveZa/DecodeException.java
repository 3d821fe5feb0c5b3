package LanveZa;

public class DecodeException extends CodedException {
  public DecodeException(int code, String message) { super(code, message); }
}
