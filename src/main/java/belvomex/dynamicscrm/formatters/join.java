/*
 * Behaves exactly like implode, but is reachable under another formatter name.
 */
package belvomex.dynamicscrm.formatters;

public class join extends implode 	{	public join() {
		super();
	}
}
