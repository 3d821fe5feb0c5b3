/*
 * Declares two callbacks, each receiving an int index with either a String or a long value.
 */
package LanveZa;

public interface ParamBinder {
  
	public void bindText(int index, String value);

	/**
	 * Arguments come value first, then index, the reverse of bindText.
	 */
	public void bindNumber(long value, int index);
}
