package LanveZa;

/** Any other URL, handed to the operation of its scheme. */
public class GenericUrlTarget extends UrlTarget {
  public GenericUrlTarget(String url) { super(url, null); }
}
