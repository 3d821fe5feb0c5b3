package belvomex.dynamicscrm;

// An item is a bag of named attributes.
public interface RSBItem {

    public String getNamespace(String prefix);
    public void setNamespace(String prefix, String name) throws RSBException;

    public String getAttr(String aname) throws RSBException;
    /**
     * Selector forms address one value among those counted by getAttrCount for the same name;
     * clearAttrs removes them by name.
     */
    public String getAttr(String aname, int selector) throws RSBException;
    public int getAttrCount(String aname) throws RSBException;
    public String[] listAttrs();
    public String[] listAttrs(String aname);
    public void setAttr(String aname, String value) throws RSBException;
    public void setAttr(String aname, String value, int selector) throws RSBException;
    public void clearAttrs(String aname) throws RSBException;

    // Copies the attributes of the given item into this one.
    public void copyFrom(RSBItem along) throws RSBException;
}
