/*
 * Behaves exactly like isalphanum, but is reachable under a second formatter name.
 */
package belvomex.dynamicscrm.formatters;

public class isalphanumeric extends isalphanum 	{	public isalphanumeric() {
		super();
	}
}
