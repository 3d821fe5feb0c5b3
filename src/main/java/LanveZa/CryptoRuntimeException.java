package LanveZa;

public class CryptoRuntimeException extends CodedException {
  public CryptoRuntimeException(Throwable cause) { super(cause); }
}
