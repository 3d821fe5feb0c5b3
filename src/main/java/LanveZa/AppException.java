package LanveZa;

public class AppException extends CodedException {
  public AppException(int code, String message) { super(code, message); }
  public AppException(String message) { super(message); }
  public AppException(Throwable cause) { super(cause); }
}
