package LanveZa;

/**
 * Unchecked wrapper for an XML parser error.
 */
public class XmlRuntimeException extends RuntimeException {
  public XmlRuntimeException(EncodingException cause) {
    super(cause.getMessage(), cause);
  }
}
