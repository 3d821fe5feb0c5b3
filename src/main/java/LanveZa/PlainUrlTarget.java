package LanveZa;

/** A script run from the engine's own files or embedded scripts. */
public class PlainUrlTarget extends UrlTarget {
  public PlainUrlTarget(String url) { super(url, null); }
  public PlainUrlTarget(String url, String pageType) { super(url, pageType); }
}
