package LanveZa;

public class CryptoException extends CodedException {
  public CryptoException(String message) { super(message); }
}
