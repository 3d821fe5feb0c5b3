/*
 * Callbacks for text, records, fields with a final-part flag, errors, warnings, progress, info,
 * settings, connection details, counts, events and byte blocks. Nothing here says when or in what
 * order they fire.
 */
package LanveZa;

public interface EventSink {
    public void onText(String data);
    public void onRecord(String type, String keys, String fields, String data);
    public void onField(String name, String keys, boolean finalPart);
    public void onError(int errorCode, String data);
    public void onWarning(int errorCode, String data);
    public void onProgress(int progress);
    public void onInfo(int type, String data);
    public void onSetting(String name, String description);
    public void onConnect(String ipAddress, String domain, String user, String buildDate, String language, boolean authenticated);
    public void onCount(int total);
    public void onEvent(String hinstance, int mimeContentType, String paramName);
    public void onBytes(int rn, long source, int size, byte[] result);
}
