/*
 * A narrower event interface than EncryptionCallback, with no field, key-info, text or option
 * calls, and a write without data.
 */
package LanveZa;

public interface EncryptionListener {
	void addEntry(String family, int group, String group2);
	void setMode(int x);
	void setValue(int i, String func);
	void setName(int x, String func);
	void process(byte[] data, String alg, String name, String value, boolean[] flags);
	void begin(String text);
	void setCount(int count);
	void write(int index, long offset, int length);
}
