package LanveZa;

public class CryptographicException extends CodedException {
  public CryptographicException(String message) { super(message); }
}
