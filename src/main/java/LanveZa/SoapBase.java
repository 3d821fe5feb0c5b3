package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * HTTP base of the SOAP components over HttpTransport. Operation 2 posts the body set with setBody, 4 gets the
 * URL, 0 stops; the reply lands in getBodyBytes and fires the Header/SetCookie/Redirect/transfer hooks.
 */
public class SoapBase {
  protected static final byte[] emptyBody = new byte[0];
  private static final String[] TRANSPORT_SETTINGS = { "UserAgent", "Authorization", "ProxyAuthorization", "RecordToFile", "SentHeaders" };
  protected final Object stateLock = new Object();
  protected EncodingException lastError;
  protected Channel[] channels = { new Channel(), new Channel() };
  private HttpTransport transport;
  private String url = "", contentType = "", responseContentType = "", bodyFile = "";
  private byte[] body = emptyBody, response = emptyBody;
  private long timeoutMillis = 60000L;
  private boolean cacheEnabled = true;

  /** Data moved in one direction (0 sent, 1 received). */
  public static class Channel {
    private byte[] data = emptyBody;

    /** The first count bytes moved. */
    public byte[] readData(long count) {
      return java.util.Arrays.copyOf(data, (int) Math.min(Math.max(count, 0), data.length));
    }

    /** Percent of the data that count bytes make. */
    public int consumed(long count) {
      return data.length == 0 ? 100 : (int) Math.min(100, count * 100 / data.length);
    }
  }

  public SoapBase(Object eventTarget, Object connection) {
  }

  public String getUrl() { return url; }
  public void setUrl(String value) { url = value == null ? "" : value; }
  public void setTimeoutMillis(long value) { timeoutMillis = value; }
  /** With false the connection is closed after every request. */
  public void setCacheEnabled(boolean value) { cacheEnabled = value; }
  public void setContentType(String value) { contentType = value == null ? "" : value; }
  public String getResponseContentType() { return responseContentType; }
  public byte[] getBodyBytes() { return response; }
  /** The body to send, shown when nothing was received. */
  public byte[] getDefaultBytes() { return body; }
  public void setBody(byte[] value) {
    body = value == null ? emptyBody : value;
    bodyFile = "";
  }

  /** Sends the content of this file as the body. */
  public void setBodyFile(String file) { bodyFile = Base64.normalize(file); }

  /** The settings of the HTTP transport (UserAgent, Authorization, ...); others are unknown here. */
  protected String getProperty(ConfigProperty prop) throws EncodingException {
    for (String key : TRANSPORT_SETTINGS) {
      if (prop.is(key)) return transport().config(prop.isGet() ? key : key + "=" + prop.getValue());
    }
    return "";
  }

  protected HttpTransport transport() {
    if (transport == null) {
      transport = new HttpTransport(new Listener());
      transport.setTrackRedirects(true);
    }
    return transport;
  }

  protected void appendHeaders(StringBuffer buffer) {
  }

  public void dispatchOperation(int operation) throws EncodingException {
    if (operation == 0) {
      stopTransfer();
    } else if (operation == 2 || operation == 4) {
      request(operation == 2);
    }
  }

  public void cancel() throws EncodingException {
    dispatchOperation(0);
  }

  public void close(boolean wait) {
    stopTransfer();
  }

  protected void stopTransfer() {
    if (transport != null) transport.dispose();
  }

  protected void clearSession() {
    stopTransfer();
  }

  protected void prepareState() {
    lastError = null;
    response = emptyBody;
    responseContentType = "";
  }

  /** Keeps the error of the running operation; finishStateChange raises it once the state is cleaned up. */
  protected void handleException(EncodingException ex) {
    lastError = ex;
  }

  protected void finishStateChange() throws EncodingException {
    EncodingException ex = lastError;
    lastError = null;
    if (ex != null) throw ex;
  }

  private void request(boolean post) throws EncodingException {
    if (url.length() == 0) throw new EncodingException(103, "No URL specified.");
    HttpTransport http = transport();
    StringBuffer headers = new StringBuffer();
    appendHeaders(headers);
    http.setOtherHeaders(headers.toString());
    http.setTimeout((int) ((timeoutMillis + 999) / 1000));
    http.setContentType(contentType);
    http.setHttpMethod(post ? "POST" : "GET");
    try {
      byte[] data = bodyFile.length() > 0 ? java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(bodyFile)) : body;
      http.setPostData(post ? data : null);
      channels[0].data = post ? data : emptyBody;
      http.doRequest(url);
    } catch (java.io.IOException ex) {
      throw new EncodingException(304, "Cannot read " + bodyFile + ": " + ex.getMessage());
    } catch (RSBException ex) {
      throw new EncodingException(151, ex.getMessage());
    } finally {
      if (!cacheEnabled) stopTransfer();
    }
  }

  public void onError(int statusCode, String description) { }
  public void onElement(String event, int statusCode, String description, String extra) { }
  public void onBinaryData(String location, boolean[] accept) { }
  public void onStatus(int errorCode, String description) { }
  public void onAttribute(String field, String value) { }
  public void onItem(String name, String value, String expires, String domain, String path, boolean secure) { }
  public void onState(int direction) { }
  public void onData(int direction, long transferred, byte[] data) { }
  public void onFinish(int direction) { }
  public void onMessage(int statusCode, String description) { }

  private class Listener implements ResponseListener {
    public void setStatus(int statusCode, String statusText) { }
    public void setStatusChecked(int statusCode, String statusText) { }
    public void setVersionStatus(String version, int statusCode, String statusText) { }
    public void addResponseLine(String responseLine) { }
    public void trace(String line, int level, String type) { }
    public void traceStatus(int iTrace, String text) { }
    public void beginTrace(int iTrace) { }
    public void appendTrace(int iTrace, long position, int length, byte[] data) { }

    public void endTrace(int iTrace) {
      if (iTrace == 0) transferred(0, channels[0].data);
    }

    public void addHeader2(String name, String value) {
      onAttribute(name, value);
    }

    public void clearHeaders(String location, boolean[] accept) {
      onBinaryData(location, accept);
    }

    public void addCookie(String name, String value, String expires, String domain, String path, boolean secure) {
      onItem(name, value, expires, domain, path, secure);
    }

    public void setBody(byte[] data, String file, String type, String charset, boolean[] redirect) {
      response = data;
      responseContentType = type;
      channels[1].data = data;
      transferred(1, data);
    }

    private void transferred(int direction, byte[] data) {
      onState(direction);
      onData(direction, data.length, data);
      onFinish(direction);
    }
  }
}
