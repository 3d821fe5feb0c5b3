package LanveZa;

/** Base of the connection components: named settings and the TLS start mode (0 automatic, 1 implicit, 2 explicit, 3 none). */
public class SqlConnectionBase {
  private int sslStartMode = 0;

  public SqlConnectionBase(Object connVars, Object netResources) {
  }

  public int getSSLStartMode() {
    return sslStartMode;
  }

  public void setSSLStartMode(String value) throws ProtocolException {
    int mode;
    try {
      mode = Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      mode = -1;
    }
    if (mode < 0 || mode > 3) throw new ProtocolException(202, "Invalid SSLStartMode: " + value);
    sslStartMode = mode;
  }

  /** Gets (a bare name) or sets (name=value) a setting; none is known at this level. */
  protected String formatProperty(ConnectionProperty connProp) throws ProtocolException {
    return "";
  }
}
