package LanveZa;

public class DnsException extends CodedException {
  public DnsException(int code, String message) { super(code, message); }
}
