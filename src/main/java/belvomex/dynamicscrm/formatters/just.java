/*
 * Behaves exactly like ljust, but is reachable under a shorter formatter name.
 */
package belvomex.dynamicscrm.formatters;

public class just extends ljust 	{	public just() {
		super();
	}
}
