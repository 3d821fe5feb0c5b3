/*
 * Describes one registered class by its full name, its package (module), a short name produced by
 * Core.encodeName from the full name and kind, the library it came from, and a numeric kind taken
 * from the TYPE_ constants. toString returns the short name.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.RsbUtils;

public class TypeEntry {
    private String fullName;
    private String shortName;
    private String module;
    private String library;
    private int type;
    public static final int TYPE_OPERATION = 1;
    public static final int TYPE_ATTRIBUTE = 2;
    public static final int TYPE_ITEM = 3;
    public static final int TYPE_FEED = 4;

    public TypeEntry(Class clazz, String library, int type) {
        fullName = clazz.getName();
        module = RsbUtils.packageNameOf(fullName);
        shortName = Core.encodeName(fullName, type);
        this.type = type;
        this.library = library;
    }

    public String getFullName() { return fullName; }
    public String getShortName() { return shortName; }
    public String getLibrary() { return library; }
    public int getType() { return type; }
    public String getTypeAsString() { 
    	// Only 2, 3 and 4 have their own labels. TYPE_OPERATION and any value outside 1 to 4 fall
    	// through the switch to "Operation".
    	switch (type) {
    		case TYPE_ATTRIBUTE: return "Attribute";
    		case TYPE_ITEM: return "Item";
			case TYPE_FEED: return "Feed";
    	}
    	return "Operation";
    }
    public String getModule() { return module; }

    @Override
    public String toString() {
        return getShortName();
    }
}
