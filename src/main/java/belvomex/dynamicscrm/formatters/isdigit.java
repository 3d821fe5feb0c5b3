/*
 * Behaves exactly like isnumeric, but is reachable under another formatter name.
 */
package belvomex.dynamicscrm.formatters;

public class isdigit extends isnumeric 	{	public isdigit() {
		super();
	}
}
