/*
 * Gathers connector modules and operation entries from a plugin scan and turns each connector into
 * XML text. That text is the module header from OpSerializer, followed by every operation whose
 * full name starts with the connector name, in sorted order, each in an operation tag with its
 * parsed info. generateCache fills the tables, and serialize and cacheToFile read them, so
 * generateCache has to run first. Only the constructor taking a RequestContext creates and loads
 * the scanner, and serialize passes that stored engine to the serializer calls.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorInfo;
import LanveZa.FormatterLoader;
import LanveZa.OpSerializer;
import LanveZa.Operation;
import LanveZa.RequestContext;
import LanveZa.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFeedFormatter;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItemFormatter;
import belvomex.dynamicscrm.RSBOperation;

public class OpCache {
    private String name = null;
    private RequestContext engine = null;
    private PluginRegistry scanner = null;

    /**
     * connectors maps each ConnectorInfo to itself; operations maps a full name to the first entry
     * seen with that name.
     */
    private Hashtable connectors, operations, attributeFormatters, itemFormatters, feedFormatters;

    public OpCache() {
        this.connectors = new Hashtable();
        this.operations = new Hashtable();
        this.attributeFormatters = new Hashtable();
        this.itemFormatters = new Hashtable();
        this.feedFormatters = new Hashtable();
    }

    public OpCache(String name){
        this.name = name;
        this.connectors = new Hashtable();
        this.operations = new Hashtable();
        this.attributeFormatters = new Hashtable();
        this.itemFormatters = new Hashtable();
        this.feedFormatters = new Hashtable();
    }

    public OpCache(String name, RequestContext engine) {
        this.name = name;
        this.engine = engine;

        this.connectors = new Hashtable();
        this.operations = new Hashtable();
        this.attributeFormatters = new Hashtable();
        this.itemFormatters = new Hashtable();
        this.feedFormatters = new Hashtable();

        this.scanner = new PluginRegistry ();
        this.scanner.load(engine);
    }

    /**
     * Returns the count the scanner reported, repeated names included, so five entries with one
     * name appearing twice store four operations but return 5.
     */
    public int generateCache() throws IOException, RSBException {
        //populate connectors
        ConnectorInfo[] mods = this.scanner.getModules();
        for (int i = 0; i < mods.length; i++){
            connectors.put(mods[i], mods[i]);
        }
            
        //populate operations
        TypeEntry[] list = this.scanner.getAllEntries();
        for (int i = 0; i < list.length; i++){
            if (!this.operations.containsKey(list[i].getFullName())){
                this.operations.put(list[i].getFullName(), list[i]);
            }
        }

        //query the formatter entries; the results are not kept
        this.scanner.getAttributeEntries();
        this.scanner.getItemEntries();
        this.scanner.getFeedEntries();
        
        return list.length;
    }

    //serialize a connector
    public String serialize(String connector) throws IOException, RSBException {
        // Returns null when no stored connector has exactly this name; otherwise only the first
        // match is used.
        boolean found = false;
        String content = "";

        Enumeration elements = this.connectors.elements();
        while (elements.hasMoreElements()) {
            ConnectorInfo con = (ConnectorInfo)elements.nextElement();
            if (con.getName().equals(connector)){
                found = true;
                content += OpSerializer.serializeModule(this.engine, con.getPath());
                break;
            }
        }
        if (!found) {
            return null;
        }

        Map.Entry[] entries = this.getSortedHashtableByKey(this.operations);
        for (int i = 0; i < entries.length; i++){
            TypeEntry item = (TypeEntry)entries[i].getValue();
            String name = item.getFullName();
            String lib = item.getLibrary();
            String shortName = item.getShortName();
            // Operations are matched by case-insensitive prefix, so the connector Crm takes both
            // crm.Accounts and CrmExtra.Op.
            if (name.toLowerCase().indexOf(connector.toLowerCase()) == 0){
                content += OpSerializer.openOperationTag(name, shortName, lib);
                Operation op = new Operation(name);
                // getOpInfo creates each operation from its class name, so one class that fails to
                // load stops the whole serialization with an RSBException.
                op.setInfo(this.getOpInfo(item));
                op.setRequest(this.engine);
                content += op.toXmlString();
                content += "\n</rsb:operation>\n";
            }
        }

        content += "</rsb:connector>\n\n";

        return content;
    }

    public void cacheToFile() throws IOException, RSBException {
        Enumeration elements = this.connectors.elements();

        while (elements.hasMoreElements()) {
            ConnectorInfo con = (ConnectorInfo)elements.nextElement();
            String content = this.serialize(con.getName());
            if(content == null) continue;
            
            // The directory is everything up to and including the last backslash, so
            // C:\mods\crm.dll gives C:\mods\. A path with no backslash gives an empty prefix, and
            // the files then resolve against the working directory.
            String path = con.getPath().substring(0, con.getPath().lastIndexOf("\\")+1);
            String filepath = path + con.getName() + ".dll";
            String infopath = path + con.getName() + ".info";
            
            File f = new File(filepath);
            // The info file is written only when no .dll named after the connector exists there;
            // its bytes use the platform default charset, and it replaces any earlier info file.
            if (!f.exists()){
                FileOutputStream fos = new FileOutputStream(infopath);
                fos.write(content.getBytes());
                fos.close();
            }
        }
    }

    /**
     * Creates the operation through FormatterLoader; any Throwable, including a failed cast to
     * RSBOperation, becomes an RSBException naming the class.
     */
    private RSBOperation getOp(TypeEntry item) throws RSBException{
        try {
            String name = item.getFullName();
            Class c = Class.forName(name);
            return (RSBOperation) FormatterLoader.newInstance(c);
        }
        catch (Throwable e) { 
            throw new RSBException("rsb:getinfo", "Could not load operation " + item.getFullName()); 
        }
    }

    private String getOpInfo(TypeEntry item) throws RSBException{
        try {
            String name = item.getFullName();
            Class c = Class.forName(name);
            RSBOperation op  = (RSBOperation) FormatterLoader.newInstance(c);
            return op.info();
        }
        catch (Throwable e) { 
            throw new RSBException("rsb:getinfo", "Could not load operation " + item.getFullName()); 
        }
    }

    /**
     * Follows the same loading steps as getOpInfo, but casts to the formatter interface matching
     * the entry type; an unknown type ends in the invalid-type error thrown outside the try.
     */
    private String getFmatInfo(TypeEntry item) throws RSBException{
        try {
            String name = item.getFullName();
            Class c = Class.forName(name);
            Object fm = FormatterLoader.newInstance(c);

            switch (item.getType()){
            case TypeEntry.TYPE_ATTRIBUTE: return ((RSBFormatter)fm).info();
            case TypeEntry.TYPE_ITEM: return ((RSBItemFormatter)fm).info();
            case TypeEntry.TYPE_FEED: return ((RSBFeedFormatter)fm).info();
            default: 
                break;
            }
        }
        catch (Throwable e) { 
            throw new RSBException("rsb:getinfo", "Could not load operation " + item.getFullName()); 
        }
        throw new RSBException("rsb:getinfo", "Invalid formatter type");
    }

    //helper method to sort a hashtable by key
    public static Map.Entry[] getSortedHashtableByKey(Hashtable h) {
        // Sorts entries by natural key order, so keys must be mutually Comparable or the
        // comparator throws ClassCastException; for string keys the order is case-sensitive,
        // putting Zeta before alpha.
        Set set = h.entrySet();
        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);

        Arrays.sort(entries, new Comparator() {
                public int compare(Object a, Object b) {
                    Object k1 = ((Map.Entry)a).getKey();
                    Object k2 = ((Map.Entry)b).getKey();
                    return ((Comparable)k1).compareTo(k2);
                }
            });
        return entries;
    }

}
