package LanveZa;

/** An http:// or https:// URL. */
public class HttpTarget extends UrlTarget {
  public HttpTarget(String url) { super(url, null); }
}
