package LanveZa;

public class CipherParamsException extends CodedException {
  public CipherParamsException(String message) { super(message); }
}
