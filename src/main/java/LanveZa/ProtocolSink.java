/*
 * Declares a callback interface of ten methods. Each receives one kind of item (value, attribute,
 * label, pair, flags, entry, nested count or binary data) or an empty or error notice, and the
 * implementer decides what to do with it.
 */
package LanveZa;

public interface ProtocolSink {
    void acceptValue(int tag, String value);
    void acceptAttribute(String key, int index, String value);
    void acceptLabel(int indent, String value);
    void acceptPair(String envelope, String content);
    void acceptFlags(String category, boolean[] flags);
    void acceptEntry(String type, String attrs, String value, String extra, String flags, boolean enriched);
    void acceptNested(int count);
    void acceptData(int dataType, long size, int something, byte[] payload);
    void handleEmpty(int count);
    void handleError(int code, String message);
}
