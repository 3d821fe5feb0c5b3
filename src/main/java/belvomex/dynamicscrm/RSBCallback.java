/*
 * Receives items one at a time; fireItem may raise RSBException.
 */
package belvomex.dynamicscrm;

public interface RSBCallback {
    
    public void fireItem(RSBItem item) throws RSBException;

}
