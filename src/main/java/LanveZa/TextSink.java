/*
 * Declares a three-method callback for indexed text, key-value-flag triples and key-value pairs.
 */
package LanveZa;

public interface TextSink {
    void writeText(int index, String value);
    void writeTriple(String key, String value, String flag);
    void writePairText(String key, String value);
}
