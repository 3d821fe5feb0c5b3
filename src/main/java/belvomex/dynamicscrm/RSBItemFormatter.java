/*
 * Formats a whole RSBItem with arguments into a string, with an info description.
 */
package belvomex.dynamicscrm;

public interface RSBItemFormatter {
    
    public String formatItem(RSBItem item, String[] args) throws RSBException;
    public String info();

}
