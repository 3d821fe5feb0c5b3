package LanveZa;

/** A resource a script URL resolves to; the subclass tells how it is reached (file, http, cache, embedded...). */
public class UrlTarget {
  public final String url;
  public final String pageType;

  public UrlTarget(String url, String pageType) {
    this.url = url;
    this.pageType = pageType;
  }
}
