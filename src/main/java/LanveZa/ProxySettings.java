package LanveZa;

/**
 * Provides settings for connection to a remote server through a proxy server.
 */
public class ProxySettings extends ProductComponent {
    /**
     * User's name.
     */
    private String user = "";

    /**
     * User's password.
     */
    private String password = "";

    /**
     * Remote host proxy port.
     */
    private int port = 80;

    /**
     * Remote host proxy server.
     */
    private String server = "";

    /**
     * Remote proxy type.
     */
    private int proxyType = 0;

    /**
     * Authorization value for the proxy.
     */
    public String authorization = "";

    /**
     * Authorization scheme.
     */
    private int authScheme = 0;

    /**
     * Indicates whether to auto detect proxy settings.
     */
    private boolean autoDetect = false;

    /**
     * Constructor.
     */
    public ProxySettings() {
    }

    /**
     * Constructor.
     * @param server Remote host proxy name.
     * @param port Remote host proxy port.
     */
    public ProxySettings(String server, int port) {
        this(server, port, "", "", 0, false);
    }

    /**
     * Constructor.
     * @param server Remote host proxy name.
     * @param port Remote host proxy port.
     * @param user User name.
     * @param password User password.
     */
    public ProxySettings(String server, int port, String user, String password) {
        this(server, port, user, password, 0, false);
    }

    /**
     * Constructor.
     * @param server Remote host proxy.
     * @param port Remote host proxy port.
     * @param user User name.
     * @param password User password.
     * @param proxyType Remote proxy type.
     * @param autoDetect Specifies whether to autodetect the proxy settings.
     */
    public ProxySettings(String server, int port, String user, String password,
            int proxyType, boolean autoDetect) {
        // updateAuthorization builds a value only once both user and password are non-empty, so
        // the later of the two setters produces it. setAutoDetect runs last and throws when passed
        // true.
        setServer(server);
        setPassword(password);
        setPort(port);
        setProxyType(proxyType);
        setUser(user);
        setAutoDetect(autoDetect);
    }

    public int getAuthScheme() {
        return authScheme;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }

    public int getProxyType() {
        return proxyType;
    }

    public int getProxyTypeOrDefault(boolean currentConnectionSecure) {
        // With no type set (0) on a secure connection, type 3 is used. An explicitly set type is
        // always returned unchanged.
        return (proxyType == 0 && currentConnectionSecure)
                ? 3
                : proxyType;
    }

    public String getUser() {
        return user;
    }

    public void setAuthScheme(int scheme) {
        // Changing the scheme discards the stored authorization. Scheme 3 also clears the user and
        // password. Setting the current scheme again changes nothing.
        if (authScheme != scheme) {
            authorization = "";
            if (scheme == 3) {
                password = "";
                user = "";
            }
        }
        authScheme = scheme;
    }

    public void setAuthorization(String authorization) {
        this.authorization = (authorization == null) ? "" : authorization;
        // Switching to scheme 2 keeps a later setUser or setPassword with non-empty values from
        // rebuilding this value, since only scheme 0 builds one.
        authScheme = 2;
    }

    public void setPassword(String password) {
        this.password = Base64.normalize(password);
        updateAuthorization();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServer(String server) {
        this.server = (server != null) ? server : "";
    }

    public void setProxyType(int proxyType) {
        this.proxyType = proxyType;
    }

    public void setUser(String user) {
        this.user = Base64.normalize(user);
        updateAuthorization();
    }

    public void setAutoDetect(boolean autoDetect) {
        // Passing true always throws ProtocolException 702. Only false is ever stored.
        if (autoDetect) {
            throw new ProtocolException(702,
                    "Automatic proxy detection functionality is not available in "
                            + getProductName() + ".");
        }
        this.autoDetect = autoDetect;
    }

    /**
     * Updates the authorization string.
     */
    private void updateAuthorization() {
        // Both values are required. If either is empty, any authorization value is dropped,
        // whatever the scheme, including one set through setAuthorization.
        if (user.length() == 0 || password.length() == 0) {
            authorization = "";
            return;
        }

        switch (authScheme) {
        case 0:
            // Built from user + ":" + password.
            authorization = "Basic " + Base64
                    .encode(1, user + ":" + password);
            break;
        default:
            break;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
