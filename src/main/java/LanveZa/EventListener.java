/*
 * Callbacks an implementer gets for messages, engine-tagged warnings, info, progress, debug lines,
 * settings, flag arrays, connection details, counts, calls and byte blocks. Nothing here says when
 * or in what order they fire.
 */
package LanveZa;

public interface EventListener {
    public void onMessage(int msgType, String msg);
    public void onWarning(String engine, int errorCode, String data);
    public void onInfo(int type, String data);
    public void onProgress(int progress);
    public void onDebug(int debugLine, String data);
    public void onSetting(String name, String description);
    public void onFlags(String name, boolean[] flags);
    public void onConnect(String ipAddress, String domain, String user, String buildDate, String language, boolean authenticated);
    public void onCount(int total);
    public void onCall(String hinstance, int mimeContentType, String paramName);
    public void onBytes(int rn, long source, int size, byte[] result);
}
