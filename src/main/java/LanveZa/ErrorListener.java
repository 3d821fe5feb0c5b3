package LanveZa;

/**
 * Receives error reports.
 */
public interface ErrorListener
{
	/**
	 * Reports an error with the given code and message.
	 */
	public void report(int errorCode, String message);
}
