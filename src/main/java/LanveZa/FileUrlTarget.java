package LanveZa;

/** A file:// URL with an absolute path. */
public class FileUrlTarget extends UrlTarget {
  public FileUrlTarget(String url) { super(url, null); }
}
