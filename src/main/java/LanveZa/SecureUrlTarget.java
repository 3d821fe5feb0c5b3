package LanveZa;

/** A script run from the engine when secure URLs are required. */
public class SecureUrlTarget extends UrlTarget {
  public SecureUrlTarget(String url) { super(url, null); }
  public SecureUrlTarget(String url, String pageType) { super(url, pageType); }
}
