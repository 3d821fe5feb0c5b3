/*
 * Declares a named item whose string attributes can be read, set and listed.
 */
package belvomex.dynamicscrm;

public interface RSBBasicItem {
    
    public String getAttr(String name) throws RSBException;
    public String setAttr(String name, String value) throws RSBException;
    public String[] listAttrs();
    
    public String getName();

}
