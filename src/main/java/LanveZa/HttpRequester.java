package LanveZa;

/** HTTP GET component on SoapBase: setUrl fetches the URL; headers and body go to the ProtocolListener. */
public class HttpRequester extends SoapBase {
  private final ProtocolListener listener;

  public HttpRequester(ProtocolListener listener, TransferCallbacks tls) {
    super(listener, tls);
    this.listener = listener;
  }

  /** A "Name=Value" setting such as UserAgent. */
  public void addHeader(String setting) throws EncodingException {
    getProperty(new ConfigProperty(setting));
  }

  /** Redirects: 0 never, 1 always followed. */
  public void setOption(int mode) {
    transport().setFollowRedirects(mode);
  }

  @Override
  public void setUrl(String url) throws EncodingException {
    super.setUrl(url);
    prepareState();
    dispatchOperation(4);
  }

  @Override
  public void onAttribute(String field, String value) {
    if (listener != null) listener.onNotice(field, value);
  }

  @Override
  public void onData(int direction, long offset, byte[] data) {
    if (listener != null) listener.onBlock(direction, data.length, 100, data);
  }
}
