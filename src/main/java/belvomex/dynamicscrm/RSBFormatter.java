/*
 * Formats an array of input values with arguments into one string; info describes the formatter.
 */
package belvomex.dynamicscrm;

public interface RSBFormatter {

    public String format(String[] input, String[] args) throws RSBException;

    public String info();

}
