package LanveZa;

/** Application-wide attributes of a hosting server context. */
public interface ContextAttributes {
  Object getAttribute(String name);
  void setAttribute(String name, Object value);
}
