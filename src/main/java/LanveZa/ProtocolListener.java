/*
 * Declares the callbacks a protocol component reports through: status, messages, codes, connection
 * results, notices, flags, records, named values, progress and data blocks.
 */
package LanveZa;

public interface ProtocolListener
{

    public abstract void onStatus(int i, String s);

    /**
     * SnppClient forwards its four-argument onEntry here without the last argument.
     */
    public abstract void onEntry(String s, int i, String s1);

    public abstract void onMessage(int i, String s);

    public abstract void onCode(int i);

    public abstract void onConnect(int i, String s);

    public abstract void onNotice(String s, String s1);

    public abstract void onFlags(String s, boolean flags[]);

    public abstract void onRecord(String s, String s1, String s2, String s3, String s4, boolean flag);

    public abstract void onNamedValue(String s, int i, String s1);

    public abstract void onProgress(int i);

    public abstract void onBlock(int i, long l, int j, byte data[]);
}
