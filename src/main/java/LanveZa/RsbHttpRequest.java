/*
 * Holds the settings for one HTTP request and runs it through the abstract execute, which, along
 * with the response accessors, comes from a subclass. The settings arrive in one of two ways:
 * loadInputs reads named inputs from an RSBContext into the protected fields, or callers set them
 * one by one through the setters. Each verb method (get, post, put, patch, delete, head, upload)
 * stores a method name in httpMethod, and optionally the URL, then calls execute and returns
 * getResponseText. send runs whatever method is already stored. Settings must be in place before a
 * verb is called. reset clears only headers, cookies, data and form fields.
 */
package LanveZa;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBUtils;

abstract class RsbHttpRequest implements HttpRequestApi {

  /**
   * Context whose inputs loadInputs reads; it stays null when the no-argument constructor is used.
   */
  protected RSBContext context;

  protected String url = null;
  protected Hashtable headers = new Hashtable();
  /**
   * Parallel arrays filled only from the header:name and header:value inputs, always of equal
   * length; addHeader and setHeaders do not touch them.
   */
  protected String[] headerNames = null;
  protected String[] headerValues = null;
  protected String[] extraParams = null;
  protected String user = null;
  protected String password = null;
  /**
   * These start as empty strings, but loadInputs overwrites them with whatever getInput returns
   * for their inputs.
   */
  protected String authScheme = "";
  protected String kerberosSpn = "";
  protected String kerberosRealm = "";
  protected String kerberosKdc = "";

  protected String proxyServer = null;
  /**
   * Kept lowercased by loadInputs; only the exact value "true" switches off reading of the
   * explicit proxy settings.
   */
  protected String proxyAutoDetect = "false";
  /**
   * Stays -1 unless loadInputs finds a proxy server with auto detect not "true", or setProxyPort
   * is called.
   */
  protected int proxyPort = -1;
  protected String proxyUser = null;
  protected String proxyPassword = null;
  protected String proxyAuthScheme = null;
  protected String proxyAuthorization = null;
  protected String proxySslType = "auto";
  protected String firewallServer = null;
  protected int firewallPort = -1;
  protected String firewallUser = null;
  protected String firewallPassword = null;
  protected String firewallType = null;
  protected Hashtable cookies = new Hashtable();

  /**
   * Replaced only when the timeout input is non-empty.
   */
  protected int timeout = 60;
  protected String contentType = null;
  protected String dataSource = null;
  protected String ifModifiedSince = null;

  /**
   * Holds the lowercase method name a verb method stores, or the "method" input; send uses it
   * unchanged.
   */
  protected String httpMethod = null;
  protected String dataText = null;
  protected byte[] responseBytes = null;

  protected boolean followRedirects = true;

  protected Hashtable responseCookies = new Hashtable();

  protected Hashtable responseHeaders = new Hashtable();

  /**
   * Empty arrays rather than null, so length checks work without a null test.
   */
  protected byte[] fileBytes = new byte[0];
  protected byte[] extraBytes = new byte[0];
  protected Hashtable formFields = new Hashtable();
  protected String boundary = null;
  protected byte[] boundaryLine = null;

  protected String httpVersion = "1.1";
  protected String encodingType = "URL";

  protected String recordToFile = null;
  protected boolean verifyServerCert = true;
  protected String charset = "utf-8";
  protected String referer = null;
  protected String requestBody = "";
  protected String requestBodyType = "";
  protected String sslCertStore = null;

  protected ResponseListener listener = null;
  protected String traceLogFile = null;
  protected String debugLogFile = null;
  protected String fullLogFile = null;
  protected String extraLogFile = null;

  protected String sessionToken = null;

  protected String authorization = null;

  /**
   * Leaves every field at its default and does not call loadInputs, so the context stays null
   * until loadInputs is called.
   */
  public RsbHttpRequest() {
  }

  public RsbHttpRequest(RSBContext context) throws RSBException {
    this.context = context;
    loadInputs(context);
  }

  public RsbHttpRequest(String url, RSBContext context) throws RSBException {
    this.context = context;
    loadInputs(context);

    this.url = url;
  }

  /**
   * Joins the entries as key=value pairs separated by "&", passing only the values through
   * StringUtils.urlEncode; keys are appended as they are. Pairs follow the Hashtable's enumeration
   * order, not insertion order, and an empty table yields "".
   */
  protected String buildQueryString(Hashtable resources) {
    StringBuffer qs = new StringBuffer("");

    for (Enumeration allKeys = resources.keys(); allKeys.hasMoreElements(); ) {
      String key = (String) allKeys.nextElement();

      // A separator is written only once a pair already exists, so the result never starts with
      // "&".
      if (qs.length() > 0) qs.append("&");

      qs.append(key);
      qs.append("=");
      qs.append(StringUtils.urlEncode((String) resources.get(key)));
    }

    return qs.toString();
  }

  /**
   * Reads every request setting from the context's inputs in a fixed order. It may throw partway,
   * on a bad URL, mismatched header counts, a bad port or timeout, or an unknown HTTP version,
   * leaving the fields read so far already set.
   */
  protected void loadInputs(RSBContext context) throws RSBException {
    // Set again here so a call after construction, possibly with another context, reads from and
    // keeps that context.
    this.context = context;

    // url
    url = context.getInput("url");
    if (url != null) {
      // The prefix test is case-insensitive, and a missing url input skips the check altogether.
      if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
        throw new QueryException("The url must begin with http:// or https://");
      }
    }

    // user name
    user = context.getInput("user");

    // user password
    password = context.getInput("password");

    // auth scheme
    authScheme = context.getInput("authscheme");

    // kerberos spn
    kerberosSpn = context.getInput("kerberosspn");

    // kerberos realm
    kerberosRealm = context.getInput("kerberosrealm");

    // kerberos kdc
    kerberosKdc = context.getInput("kerberoskdc");

    // Every attribute matching cookie:* becomes a cookie; substring(7) drops the seven-character
    // "cookie:" prefix, so "cookie:sid" is stored under "sid".
    String[] params = this.context.getInputItem().listAttrs("cookie:*");
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        String attrName = params[i];
        cookies.put(attrName.substring(7), this.context.getInput(attrName));
      }
    }

    if (context.getInputCount(InputNames.EXTRA_PARAMS) > 0) {
      int extraParamsCount = context.getInputItem().getAttrCount(InputNames.EXTRA_PARAMS);
      extraParams = new String[extraParamsCount];
      for (int i = 0; i < extraParamsCount; i++) {
        extraParams[i] = context.getInput(InputNames.EXTRA_PARAMS, i);
      }
    }

    recordToFile = context.getInput("recordtofile");

    // headers
    if (context.getInputCount("header:name") > 0) {
      // Names are counted by attribute count and values by input count; any difference aborts with
      // a QueryException before the arrays are made.
      int namesCount = context.getInputItem().getAttrCount("header:name");
      int valuesCount = context.getInputCount("header:value");

      if (namesCount != valuesCount) {
        throw new QueryException("Mismatch between header:name and header:value parameters");
      }

      headerNames = new String[namesCount];
      headerValues = new String[valuesCount];
      for (int i = 0; i < namesCount; i++) {
        String headerName = context.getInput("header:name", i);
        String headerValue = context.getInput("header:value", i);

        headerNames[i] = headerName;
        headerValues[i] = headerValue;
        // A repeated header name keeps both entries in the arrays, but in the headers table the
        // later value replaces the earlier.
        headers.put(headerName, headerValue);
      }
    }

    // timeout
    if (!StringUtils.isEmpty(context.getInput(InputNames.TIMEOUT))) {
      timeout = StringUtils.getIntInput(context, InputNames.TIMEOUT, "http");
    }

    proxyServer = context.getInput(InputNames.PROXY_SERVER);

    // Lowercasing lets inputs such as "TRUE" match the "true" test below; a missing or empty input
    // becomes "false".
    proxyAutoDetect = context.getInput(InputNames.PROXY_AUTO_DETECT);
    if (StringUtils.isEmpty(proxyAutoDetect)) {
      proxyAutoDetect = "false";
    } else {
      proxyAutoDetect = proxyAutoDetect.toLowerCase();
    }

    // Port, user, password, authorization, scheme and SSL type are read only for an explicit
    // proxy. Otherwise they keep their earlier values, such as a proxyPort of -1.
    if (!StringUtils.isEmpty(proxyServer) && !proxyAutoDetect.equals("true")) {
      // there is a proxy server specified, other than auto detect
      proxyPort = StringUtils.getIntInput(context, InputNames.PROXY_PORT, "http");
      proxyUser = context.getInput(InputNames.PROXY_USER);
      proxyPassword = context.getInput(InputNames.PROXY_PASSWORD);
      proxyAuthorization = context.getInput(InputNames.PROXY_AUTHORIZATION);
      proxyAuthScheme = context.getInput(InputNames.PROXY_AUTH_SCHEME);

      // The "auto" default is kept when the input is absent.
      String proxySslType2 = context.getInput(InputNames.PROXY_SSL_TYPE);
      if (proxySslType2 != null) {
        proxySslType = proxySslType2;
      }
    }

    String firewallServer2 = context.getInput(InputNames.FIREWALL_SERVER);
    // The firewall server is always stored, even when empty; the port, user, password and type are
    // read only when it is non-empty.
    setFirewallServer(firewallServer2);

    if (!StringUtils.isEmpty(firewallServer2)) {
      setFirewallPort(StringUtils.getIntInput(context, InputNames.FIREWALL_PORT, "http"));
      setFirewallUser(context.getInput(InputNames.FIREWALL_USER));
      setFirewallPassword(context.getInput(InputNames.FIREWALL_PASSWORD));
      setFirewallType(context.getInput(InputNames.FIREWALL_TYPE));
    }

    httpMethod = context.getInput("method");
    // An empty or missing followredirects input means redirects are followed.
    if (StringUtils.isEmpty(context.getInput("followredirects"))) {
      followRedirects = true;
    } else {
      followRedirects = RSBUtils.getAsBool(context.getInput("followredirects"));
    }
    ifModifiedSince = context.getInput("ifmodifiedsince");

    contentType = context.getInput("contenttype");

    setDataSource(context.getInput("data"));

    // Can throw for a version other than 1, 1.0 or 1.1.
    setHttpVersion(context.getInput("httpversion"));

    encodingType = context.getInput("enctype");
    // A missing encoding type falls back to "URL".
    if (StringUtils.isEmpty(encodingType)) {
      encodingType = "URL";
    }

    String referer2 = context.getInput("referer");
    if (!StringUtils.isEmpty(referer2)) {
      referer = referer2;
    }

    String charset2 = context.getInput("charset");
    if (!StringUtils.isEmpty(charset2)) {
      charset = charset2;
    }

    // configure debug/trace logging
    if (StringUtils.parseIntOr(context.getInput("verbosity"), 0) == 2) {
      traceLogFile = context.getInput("logfile");
    } else if (StringUtils.parseIntOr(context.getInput("verbosity"), 0) == 3) {
      debugLogFile = context.getInput("logfile");
    } else if (StringUtils.parseIntOr(context.getInput("verbosity"), 0) == 4) {
      fullLogFile = context.getInput("logfile");
      debugLogFile = fullLogFile;
    }
  }

  protected abstract void execute() throws RSBException;

  public void setVerifyServerCert(boolean pVerifyServerCert) {
    verifyServerCert = pVerifyServerCert;
  }

  public void setRecordToFile(String pRecordToFile) {
    recordToFile = pRecordToFile;
  }

  public void setDebugLogFile(String pDebugLogFile) {
    debugLogFile = pDebugLogFile;
  }

  /**
   * Add a form field.
   * <p>
   *
   * @param pName  name 表单输入域名
   * @param pValue value 表单输入域值
   */
  public void addFormField(String pName, String pValue) {
    // Form fields are sent as the payload only when no data source is set; see getRequestPayload.
    // A repeated name replaces the earlier value.
    formFields.put(pName, pValue);
  }

  /**
   * Set response listener.
   *
   * @param pListener response listener
   */
  public void setListener(ResponseListener pListener) {
    listener = pListener;
  }

  /**
   * Set a request header.
   *
   * @param pName  header name
   * @param pValue header value
   */
  abstract public void setRequestHeader(String pName, String pValue) throws RSBException;

  /**
   * Add a header to send with each  request. （add附加header）
   *
   * @param pName  header name
   * @param pValue header value
   */
  public void addHeader(String pName, String pValue) {
    // Writes into the same table loadInputs fills, so a name already present gets the new value;
    // headerNames and headerValues are not updated.
    headers.put(pName, pValue);
  }

  /**
   * Get.
   */
  public String get() throws RSBException {
    // Every verb method follows the same steps: store the method name, run execute, then read the
    // response text. Any exception from execute propagates before the text is read.
    httpMethod = "get";
    execute();
    return getResponseText();
  }

  /**
   * The URL set here stays on the object for later calls that take no URL.
   */
  public String get(String url) throws RSBException {
    this.url = url;
    httpMethod = "get";
    execute();
    return getResponseText();
  }

  /**
   * Post.
   */
  public String post() throws RSBException {
    httpMethod = "post";

    execute();
    return getResponseText();
  }

  /**
   * Post.
   */
  public String post(String url) throws RSBException {
    this.url = url;
    httpMethod = "post";

    execute();
    return getResponseText();
  }

  /**
   * Put.
   */
  public String put() throws RSBException {
    httpMethod = "put";

    execute();
    return getResponseText();
  }

  /**
   * Put.
   */
  public String put(String xml) throws RSBException {
    // The argument is stored as the request URL before the put runs.
    url = xml;
    httpMethod = "put";

    execute();
    return getResponseText();
  }

  /**
   * Patch.
   *
   * @throws RSBException
   */
  public String patch() throws RSBException {
    httpMethod = "patch";

    execute();
    return getResponseText();
  }

  public String patch(String xml) throws RSBException {
    url = xml;
    httpMethod = "patch";

    execute();
    return getResponseText();
  }

  /**
   * Delete.
   *
   * @throws RSBException
   */
  public String delete() throws RSBException {
    httpMethod = "delete";

    execute();
    return getResponseText();
  }

  public String delete(String xml) throws RSBException {
    url = xml;
    httpMethod = "delete";

    execute();
    return getResponseText();
  }

  /**
   * Head.
   *
   * @throws RSBException
   */
  public String head() throws RSBException {
    httpMethod = "head";

    execute();
    return getResponseText();
  }

  public String head(String xml) throws RSBException {
    url = xml;
    httpMethod = "head";

    execute();
    return getResponseText();
  }

  /**
   * Upload.
   *
   * @throws RSBException
   */
  public String upload() throws RSBException {
    httpMethod = "upload";

    execute();
    return getResponseText();
  }

  /**
   * send  method
   */
  public String send() throws RSBException {
    // Runs with httpMethod as it stands, whether that came from the "method" input or from an
    // earlier verb call.
    execute();
    return getResponseText();
  }

  public String upload(String xml) throws RSBException {
    url = xml;
    httpMethod = "upload";

    execute();
    return getResponseText();
  }

  /**
   * Reset values.
   */
  public void reset() {
    // New tables replace the old ones, so a table obtained earlier through getHeaders or
    // getCookies keeps its contents. URL, credentials, proxy settings, method and request body are
    // left as they are.
    headers = new Hashtable();
    headerNames = null;
    headerValues = null;
    cookies = new Hashtable();
    dataSource = null;
    formFields = new Hashtable();
  }

  /**
   * Get status line.
   */
  abstract public String getStatusLine();

  /**
   * Get the status line of the response.
   */
  abstract public String getResponseStatusLine();

  /**
   * Get status code.
   */
  abstract public int getStatusCode();

  /**
   * Get the content-type property from the response.
   */
  abstract public String getResponseContentType();

  /**
   * Get response contents as a string.
   */
  abstract public String getResponseText();

  /**
   * Get response as bytes.
   *
   * @return response bytes
   */
  abstract public byte[] getResponseBytes();

  /**
   * Get the response as an InputStream.
   */
  abstract public ByteArrayInputStream getResponseStream() throws RSBException;

  /**
   * Get response cookies.
   *
   * @return response cookies as Hashtable
   */
  public Hashtable getResponseCookies() {
    // Returns the stored table itself, so changes made by the caller show up in this object.
    return responseCookies;
  }

  /**
   * Set response cookies.
   *
   * @param pResponseCookies response cookies
   */
  public void setResponseCookies(Hashtable pResponseCookies) {
    responseCookies = pResponseCookies;
  }

  /**
   * Set response headers.
   *
   * @param pResponseHeaders response headers
   */
  public void setResponseHeaders(Hashtable pResponseHeaders) {
    responseHeaders = pResponseHeaders;
  }

  /**
   * Get response headers.
   *
   * @return response headers as Hashtable
   */
  public Hashtable getResponseHeaders() {
    return responseHeaders;
  }

  /**
   * Get request body.
   *
   * @return request body
   */
  public String getRequestBody() {
    return requestBody;
  }

  /**
   * Set request body.
   *
   * @param pRequestBody request body
   */
  public void setRequestBody(String pRequestBody) {
    requestBody = pRequestBody;
  }

  /**
   * Get the request body type.
   *
   * @return request body type
   */
  public String getRequestBodyType() {
    return requestBodyType;
  }

  /**
   * Set request body type.
   * <p>
   * 设定请求体的body的类型
   *
   * @param pRequestBodyType request body type
   */
  public void setRequestBodyType(String pRequestBodyType) {
    requestBodyType = pRequestBodyType;
  }

  public String getHttpVersion() {
    return httpVersion;
  }

  /**
   * A null version means 1.1, and "1" or "1.0" map to 1.0. Anything else, an empty string or "2.0"
   * for example, throws a QueryException and leaves the current version unchanged.
   */
  public void setHttpVersion(String pHttpVersion) throws RSBException {
    if (pHttpVersion == null) {
      httpVersion = "1.1";
    } else if (pHttpVersion.equals("1.0") || pHttpVersion.equals("1")) {
      httpVersion = "1.0";
    } else if (pHttpVersion.equals("1.1")) {
      httpVersion = "1.1";
    } else {
      throw new QueryException("Unknown HTTP Protocol version: " + pHttpVersion);
    }

  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setHeaders(Hashtable headers) {
    // Replaces the whole header table; headerNames and headerValues stay as they were.
    this.headers = headers;
  }

  public Hashtable getHeaders() {
    return headers;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getAuthScheme() {
    return authScheme;
  }

  public void setAuthScheme(String authScheme) {
    this.authScheme = authScheme;
  }

  public String getKerberosSpn() {
    return kerberosSpn;
  }

  public void setKerberosSpn(String kerberosSpn) {
    this.kerberosSpn = kerberosSpn;
  }

  public String getProxyServer() {
    return proxyServer;
  }

  public void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }

  public String getProxyAutoDetect() {
    return proxyAutoDetect;
  }

  public void setProxyAutoDetect(String proxyAutoDetect) {
    this.proxyAutoDetect = proxyAutoDetect;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyAuthScheme(String proxyAuthScheme) {
    this.proxyAuthScheme = proxyAuthScheme;
  }

  public String getProxyAuthScheme() {
    return proxyAuthScheme;
  }

  public void setProxyAuthorization(String proxyAuthorization) {
    this.proxyAuthorization = proxyAuthorization;
  }

  public String getProxyAuthorization() {
    return proxyAuthorization;
  }

  public void setProxySslType(String proxySslType) {
    this.proxySslType = proxySslType;
  }

  public String getProxySslType() {
    return proxySslType;
  }

  public void setFirewallServer(String firewallServer) {
    this.firewallServer = firewallServer;
  }

  public String getFirewallServer() {
    return firewallServer;
  }

  public void setFirewallPort(int firewallPort) {
    this.firewallPort = firewallPort;
  }

  public int getFirewallPort() {
    return firewallPort;
  }

  public void setFirewallUser(String firewallUser) {
    this.firewallUser = firewallUser;
  }

  public String getFirewallUser() {
    return firewallUser;
  }

  public void setFirewallPassword(String firewallPassword) {
    this.firewallPassword = firewallPassword;
  }

  public String getFirewallPassword() {
    return firewallPassword;
  }

  public String getFirewallType() {
    return firewallType;
  }

  public void setFirewallType(String firewallType) {
    this.firewallType = firewallType;
  }

  public String getSslCertStore() {
    return sslCertStore;
  }

  public void setSslCertStore(String sslCertStore) {
    this.sslCertStore = sslCertStore;
  }

  public Hashtable getCookies() {
    return cookies;
  }

  public void setCookies(Hashtable cookies) {
    this.cookies = cookies;
  }

  public void addCookie(String name, String value) {
    cookies.put(name, value);
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getDataSource() {
    return dataSource;
  }

  public void setData(String dataSource) throws RSBException {
    setDataSource(dataSource);
  }

  public String getRequestPayload() {
    // Builds a query string from the form fields only when the data source is null or empty and at
    // least one field exists. Otherwise it returns the data source, which may be null.
    if ((dataSource == null || dataSource.equals("")) && formFields.size() > 0) {
      return buildQueryString(formFields);
    }

    return dataSource;
  }

  public void setDataSource(String dataSource) throws RSBException {
    // A null or empty argument leaves the previous data source in place, so only reset clears it.
    if (!StringUtils.isEmpty(dataSource)) {
      if (dataSource.startsWith("file://")) {
        this.dataSource = StringUtils.readTextFile(dataSource.substring("file://".length()));
      } else {
        this.dataSource = dataSource;
      }
    }
  }

  public void setIfModifiedSince(String ifModifiedSince) {
    this.ifModifiedSince = ifModifiedSince;
  }

  public String getIfModifiedSince() {
    return ifModifiedSince;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public String getReferer() {
    return referer;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setAuthorization(String authorization) {
    this.authorization = authorization;
  }
}
