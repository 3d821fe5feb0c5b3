/*
 * Holds proxy host, port, credentials and an authorization header value. Changing the user or
 * password rebuilds the header. A Basic header is produced only under scheme 0 and only when both
 * user and password are non-empty. setAuthorization stores a header directly and switches to
 * scheme 2. setScheme clears the stored header whenever the scheme changes.
 */
package LanveZa;

public class ProxyAuthSettings extends ProductComponent {

    private String password = "";

    private int port = 80;

    private String host = "";

    private int authType = 0;

    private String user = "";

    private int scheme = 0;

    private boolean autoDetect = false;
    public String authorization = "";

    public ProxyAuthSettings(String host, int port, String user, String password) {
        this(host, port, user, password, 0, false);
    }

    public ProxyAuthSettings(String host, int port) {
        this(host, port, "", "", 0, false);
    }

    public ProxyAuthSettings() {
    }

    /**
     * The password is set before the user, so the header stays empty until setUser runs. With the
     * default scheme 0, user "u" and password "p" end with "Basic " followed by the encoded "u:p".
     */
    public ProxyAuthSettings(String host, int port, String user, String password, int authType, boolean autoDetect) {
        setHost(host);
        setPassword(password);
        setPort(port);
        setAuthType(authType);
        setUser(user);
        setAutoDetect(autoDetect);
    }

    public int getScheme() {
        return this.scheme;
    }

    public String getAuthorization() {
        return this.authorization;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPort() {
        return this.port;
    }

    public String getHost() {
        return this.host;
    }

    public int getAuthType() {
        return this.authType;
    }

    public int resolveAuthType(boolean useDefault) {
        // Returns 3 only when no auth type is set (0) and the caller asks for the default.
        if (this.authType != 0 || !useDefault) {
            return this.authType;
        }
        return 3;
    }

    public String getUser() {
        return this.user;
    }

    public void setScheme(int scheme) {
        // Switching the scheme clears the header without rebuilding it; it is rebuilt only on the
        // next setUser or setPassword. Scheme 3 also clears both credentials.
        if (this.scheme != scheme) {
            this.authorization = "";
            if (scheme == 3) {
                this.password = "";
                this.user = "";
            }
        }
        this.scheme = scheme;
    }

    public void setAuthorization(String value) {
        if (value == null) {
            value = "";
        }
        this.authorization = value;
        this.scheme = 2;
    }

    public void setPassword(String value) {
        this.password = Base64.normalize(value);
        updateAuthorization();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String value) {
        if (value == null) {
            value = "";
        }
        this.host = value;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setUser(String value) {
        this.user = Base64.normalize(value);
        updateAuthorization();
    }

    public void setAutoDetect(boolean autoDetect) {
        if (autoDetect) {
            // Only false is accepted. Passing true always throws EncodingException 702 before the
            // field changes.
            throw new EncodingException(702, "Automatic proxy detection functionality is not available in " + getProductName() + ".");
        }
        this.autoDetect = autoDetect;
    }

    private void updateAuthorization() {
        if (this.user.length() == 0 || this.password.length() == 0) {
            this.authorization = "";
            return;
        }
        switch (this.scheme) {
            case 0:
                this.authorization = "Basic " + Base64.encode(1, this.user + ":" + this.password);
                return;
            default:
                return;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
