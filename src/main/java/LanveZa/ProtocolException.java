package LanveZa;

public class ProtocolException extends CodedException {
  public ProtocolException(int code, String message) { super(code, message); }
}
