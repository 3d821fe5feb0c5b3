package LanveZa;

public class CipherException extends CodedException {
  public CipherException(String message) { super(message); }
}
