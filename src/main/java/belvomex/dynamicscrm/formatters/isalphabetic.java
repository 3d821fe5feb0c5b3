/*
 * Behaves exactly like isalpha, but is reachable under a second formatter name.
 */
package belvomex.dynamicscrm.formatters;

public class isalphabetic extends isalpha 	{	public isalphabetic() {
		super();
	}
}
