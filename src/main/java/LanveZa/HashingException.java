package LanveZa;

public class HashingException extends CodedException {
  public HashingException(String message) { super(message); }
}
