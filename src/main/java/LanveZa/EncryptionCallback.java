/*
 * Declares only the callback signatures for entries, modes, values, field definitions, key
 * details, text, options, data processing and block writes. The order and meaning of the calls are
 * set by whichever code invokes them.
 */
package LanveZa;

public interface EncryptionCallback 
{
	void addEntry(String family, int group, String group2);
	void setMode(int x);
	void setValue(int i, String func);
	void addField(String name, int length, int prec, boolean hidden);
	void addKeyInfo(int code, String first, 
			        String second, String third, String fourth, String fifth, int start, int end, String text );
	void setName(int x, String func);
	void setText(String label, String text);
	void setOption(int id, String value);
	void process(byte[] data, String alg, String name, String value, boolean[] flags);
	void begin(String text);
	void setCount(int count);
	/**
	 * Unlike EncryptionListener.write, this also carries the data bytes and a flag.
	 */
	void write(int index, long offset, int length, byte[] data, boolean flag);
}
