/*
 * Callbacks for errors, engine-tagged warnings, info messages and numbered debug lines.
 */
package LanveZa;

public interface OutputSink {
    public void onError(int errorCode, String data);
    public void onWarning(String engine, int errorCode, String data);
    public void onInfo(int type, String data);
    public void onDebug(int debugLine, String data);
}
