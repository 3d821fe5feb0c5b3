/*
 * An executable unit: exec runs against an RSBContext, and info describes it.
 */
package belvomex.dynamicscrm;

public interface RSBOperation {
    
    public String info();
    
    public void exec(RSBContext context) throws RSBException;
    
}
