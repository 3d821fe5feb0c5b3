/*
 * Declares the callbacks a listener receives: errors, elements, status and messages with a number
 * and text, binary data and items, plain text, and a final finish.
 */
package LanveZa;

public interface ResponseListener2
{
  void onError(int apos, String text);

  void onElement(String namespaceUri, int apos, String text);

  void onBinaryData(byte[] buffer, boolean completed);

  void onStatus(int apos, String text);

  void onMessage(int apos, String text);

  void onFinish();

  void onBinaryItem(byte[] value, String blobKey, String mimeType, String encoding,
                    boolean[] streamingData);

  void onText(String value);
}
