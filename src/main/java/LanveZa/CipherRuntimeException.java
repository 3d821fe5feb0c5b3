package LanveZa;

public class CipherRuntimeException extends CodedException {
  public CipherRuntimeException(Throwable cause) { super(cause); }
}
