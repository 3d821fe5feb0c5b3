package LanveZa;

import java.net.URI;
import java.net.URISyntaxException;

/** The parts of a URL. */
public class UrlParts {
  private final URI uri;

  public UrlParts(String url) throws URISyntaxException {
    uri = new URI(url);
  }

  public String getScheme() { return uri.getScheme(); }
  public String getHost() { return uri.getHost(); }
  public String getPath() { return uri.getPath() == null ? "" : uri.getPath(); }

  public int getPort() {
    if (uri.getPort() != -1) return uri.getPort();
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  public boolean hasDefaultPort() {
    return uri.getPort() == -1 || uri.getPort() == ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
  }
}
