package LanveZa;

/** Events of a SOAP component, as forwarded by SoapClient and SoapRequest. */
public interface SoapEventListener {
  void onError(int statusCode, String description);
  void onElement(String event, int statusCode, String description);
  void onBinaryData(String location, boolean[] accept);
  void onStatus(int errorCode, String description);
  void onAttribute(String field, String value);
  void onItem(String name, String value, String expires, String domain, String path, boolean secure);
  void onState(int direction);
  void onData(int direction, long bytesTransferred, byte[] text);
  void onFinish(int direction);
  void onMessage(int statusCode, String description);
}
