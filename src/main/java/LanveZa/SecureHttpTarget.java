package LanveZa;

/** An http(s):// URL in secure mode. */
public class SecureHttpTarget extends UrlTarget {
  public SecureHttpTarget(String url) { super(url, null); }
}
