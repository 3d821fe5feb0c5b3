package LanveZa;

/** Where the hosting server is reached. */
public interface ServerInfo {
  String getBaseUrl();
  String getBasePath();
}
