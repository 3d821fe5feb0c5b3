package LanveZa;

/** A namespace prefix bound to a URI. */
public class NamespaceEntry {
  private final String uri;
  private final String prefix;

  public NamespaceEntry(String uri, String prefix) {
    this.uri = uri == null ? "" : uri;
    this.prefix = prefix == null ? "" : prefix;
  }

  public String getUri() { return uri; }
  public String getPrefix() { return prefix; }
  public boolean matchesUri(String other) { return uri.equalsIgnoreCase(other); }
}
