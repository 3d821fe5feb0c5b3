package LanveZa;

/** An rsbcache://local/ URL. */
public class CacheUrlTarget extends UrlTarget {
  public CacheUrlTarget(String url) { super(url, null); }
}
