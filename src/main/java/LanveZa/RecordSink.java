/*
 * Declares a thirteen-method output interface. Its methods take strings, pairs, flags, records,
 * six-field rows, counts, markers, tagged values and binary data with tag, offset and format, and
 * the implementer chooses where they go.
 */
package LanveZa;

public interface RecordSink {
    void writeStringAt(int index, String value);
    void writeIndexedString(String key, int index, String value);
    void writeNamedString(int id, String name);
    void writePair(String name, String value);
    void writeFlags(String key, boolean[] flags);
    void writeRecord(String type, String value, String owner, String extra1, String extra2, boolean isHeader);
    void writeTaggedIndex(String name, int index, String value);
    void writeSixFields(String field1, String field2, String field3, String field4, String field5, String field6);
    void writeLabeled(String label, String value);
    void writeCount(int count);
    /**
     * The offset is a long, so binary positions beyond the int range can be passed.
     */
    void writeBinary(int tag, long offset, int format, byte[] data);
    void writeMarker(int marker);
    void writeTagged(int tag, String value);
}
