package LanveZa;

/*
 *  Stores information related to the connection to a server.
 */
public class ConnectionSettings extends ProductComponent
{
  public static final int AUTH_BASIC = 0;
  public static final int AUTH_NTLM = 1;
  public static final int AUTH_DIGEST = 2;
  public static final int AUTH_NEGOTIATE = 3;
  public static final int AUTH_OAUTH = 4;
  public static final int AUTH_CERTIFICATE = 5;
  public static final int AUTH_NONE = 6;
  // fields
  public String authorization = "";
  private String password = "";
  private int port = 80;
  private String host = "";
  private int proxyType = 0;
  private String user = "";
  /**
   * Starts at 0, AUTH_BASIC, so the constructors that take credentials build a Basic header with
   * no extra call.
   */
  private int authType = 0;
  private boolean proxyAutoDetect = false;

  /*
   *  Creates a new object that holds details about the connection to a server.
   */
  public ConnectionSettings()
  {
  }

  /*
   *  Creates a new object that holds details about the connection to a server.
   */
  public ConnectionSettings(String host, int port)
  {
    this(host, port, "", "", 0, false);
  }

  /*
   *  Creates a new object that holds details about the connection to a server.
   */
  public ConnectionSettings(String host, int port, String user, String password)
  {
    this(host, port, user, password, 0, false);
  }

  /*
   *  Creates a new object that holds details about the connection to a server.
   */
  public ConnectionSettings(String host, int port, String user, String password, int proxyType, boolean proxyAutoDetect)
  {
    // initialize the field values
    setHost(host);
    // The header is rebuilt after each credential setter, but only once both user and password are
    // non-empty, so here setUser builds it.
    setPassword(password);
    setPort(port);
    setProxyType(proxyType);
    setUser(user);
    // A true argument makes the constructor throw error 702.
    setProxyAutoDetect(proxyAutoDetect);
  }

  /*
   *  The type of authentication to use when authenticating to a server.
   */
  public int getAuthType()
  {
    return authType;
  }

  /*
   *  The value to pass in the Authorization header.
   */
  public String getAuthorization()
  {
    return authorization;
  }

  /*
   *  The password supplied for authentication.
   */
  public String getPassword()
  {
    return password;
  }

  /*
   *  The port used for the connection.
   */
  public int getPort()
  {
    return port;
  }

  /*
   *  The host used for the connection.
   */
  public String getHost()
  {
    return host;
  }

  /*
   *  The type of proxy server that is being used.
   */
  public int getProxyType()
  {
    return proxyType;
  }

  /*
   *  The user name supplied for authentication.
   */
  public String getUser()
  {
    return user;
  }

  /*
   *  Whether automatic proxy detection is turned on.
   */
  public boolean isProxyAutoDetect()
  {
    return proxyAutoDetect;
  }

  /*
   *  The type of authentication to use when authenticating to a server.
   */
  public void setAuthType(int value)
  {
    // Clears the header and both credentials, so call this before setUser and setPassword or their
    // values are lost.
    authType = value;
    authorization = "";
    this.password = "";
    user = "";
  }

  /*
   *  The value to pass in the Authorization header.
   */
  public void setAuthorization(String value)
  {
    authorization = (value != null) ? value : "";
    // Sets authType to 2, the AUTH_DIGEST value. A later setUser or setPassword keeps this header
    // only while both credentials stay non-empty; otherwise it is cleared.
    authType = 2;
  }

  /*
   *  The password supplied for authentication.
   */
  public void setPassword(String value)
  {
    password = Base64.normalize(value);
    updateAuthorization();
  }

  /*
   *  The port used for the connection.
   */
  public void setPort(int value)
  {
    port = value;
  }

  /*
   *  The host used for the connection.
   */
  public void setHost(String value)
  {
    host = (value != null) ? value : "";
  }

  /*
   *  The type of proxy server that is being used.
   */
  public void setProxyType(int value)
  {
    proxyType = value;
  }

  /*
   *  The user name supplied for authentication.
   */
  public void setUser(String value)
  {
    user = Base64.normalize(value);
    updateAuthorization();
  }

  /*
   *  Turns on automatic proxy detection.
   */
  public void setProxyAutoDetect(boolean value)
  {
    // Only false is accepted; true always throws error 702 and leaves the field unchanged.
    if (value)
      throw new CodedException(702, "Automatic proxy detection functionality is not available in " + getProductName() + ".");
    else
      proxyAutoDetect = value;
  }

  /*
   *  Creates a new Authorization header from the current settings.
   */
  private void updateAuthorization()
  {
    // Either credential being empty clears the header, whatever authType is.
    if (user.length() == 0 || password.length() == 0)
    {
      authorization = "";
      return;
    }
    switch (authType)
    {
      // Only Basic builds a header; other types keep the existing value. Example: user "u" and
      // password "p" encode the text "u:p".
      case AUTH_BASIC:

        authorization = "Basic " + Base64.encode(1, user + ":" + password);
        break;
    }
  }

  /*
   *  Creates a new ConnectionSettings object with the same properties.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // copy the internal fields
    return super.clone();
  }
}
