/*
 * Stores named attributes, each a Vector of String values keyed by a bare name or "prefix:name",
 * together with a list of child bags and a prefix-to-URI namespace table. Lookups turn a name into
 * a ColumnInfo through RsbUtils.parseItemNameWithCase, using this bag's case setting. An indexed
 * name (name#n, as the error text shows) selects one value, and a wildcard name counts matches.
 * Most searches can descend into the children. The searching flag is set while a bag is being
 * searched, so a bag reached again through the child graph answers empty and recursion ends.
 * Values can also be found through default prefixes and a stack of pushed prefixes.
 */
package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

public class PropertyBag {
    /**
     * Returns null for a null source. Namespaces go through addNamespace and each value list is
     * copied into a new Vector, so lists in the copy can grow independently while their String
     * values stay shared. The copy keeps the constructor's name "anonymous" and gets no default
     * prefixes or pushed prefixes.
     */
    public static PropertyBag copyItem(PropertyBag propertybag, boolean copyChildren) throws RSBException {
        PropertyBag item1;
        if (propertybag == null) {
            return null;
        }
        item1 = new PropertyBag(propertybag.isCaseSensitive());
        Hashtable table1 = propertybag.getNamespaces();
        java.util.Enumeration nsEnum = table1.keys();
        while (nsEnum.hasMoreElements()) {
            String key = (String)nsEnum.nextElement();
            item1.addNamespace(key, (String)table1.get(key));
        }
        java.util.Enumeration enumeration2 = propertybag.attributes.keys();

        //copy Hashtable
        while (enumeration2.hasMoreElements()) {
            String key = (String)enumeration2.nextElement();
            item1.putValues(key, new Vector((Vector)propertybag.attributes.get(key)));
        }

        if (copyChildren) {
            // Children are added by reference, so the copy and the source share the same child
            // bags.
            for (int i = 0; i < propertybag.children.size(); i++) {
                PropertyBag item3 = (PropertyBag)propertybag.children.elementAt(i);
                item1.children.add(item3);
            }
        }
        return item1;
    }

    /**
     * Attribute key to Vector of String values; keys are stored exactly as built by the setters.
     */
    private Hashtable attributes;
    private Vector children;
    String name;
    /**
     * Prefixes pushed and popped by pushPrefix and popPrefixes; findValues tries them from the
     * bottom up for unprefixed names, after the default prefixes.
     */
    private Stack namespaceStack;
    /**
     * Re-entrancy guard shared by findValues, findValuesByPrefix, collectMatches and
     * collectMatchingKeys; each sets it on entry and clears it before returning.
     */
    private boolean searching;
    private boolean caseSensitive;
    private Hashtable namespaces;
    /**
     * Prefixes tried in insertion order by findValues when a bare name is not stored as is.
     */
    private Vector defaultPrefixes;

    public PropertyBag() {
        attributes = new Hashtable();
        children = new Vector();
        name = "";
        namespaceStack = new Stack();
        searching = false;
        caseSensitive = false;
        namespaces = new Hashtable();
        defaultPrefixes = new Vector();
        // The earlier empty name is overwritten, so a bag built this way is named "anonymous".
        name = "anonymous";
    }

    public PropertyBag(boolean casesensitive) {
        attributes = new Hashtable();
        children = new Vector();
        name = "";
        namespaceStack = new Stack();
        searching = false;
        caseSensitive = false;
        namespaces = new Hashtable();
        defaultPrefixes = new Vector();
        name = "anonymous";
        caseSensitive = casesensitive;
    }

    public PropertyBag(String nameSpace) {
        attributes = new Hashtable();
        children = new Vector();
        name = "";
        namespaceStack = new Stack();
        searching = false;
        caseSensitive = false;
        namespaces = new Hashtable();
        defaultPrefixes = new Vector();
        name = nameSpace;
    }

    public PropertyBag(String nameSpace, boolean casesensitive) {
        attributes = new Hashtable();
        children = new Vector();
        name = "";
        namespaceStack = new Stack();
        searching = false;
        caseSensitive = false;
        namespaces = new Hashtable();
        defaultPrefixes = new Vector();
        name = nameSpace;
        caseSensitive = casesensitive;
    }

    /**
     * The second argument is parsed as a namespace declaration and must yield a prefix, otherwise
     * an RSBException is raised. The prefix is stored directly, without the lowercasing that
     * addNamespace applies.
     */
    public PropertyBag(String nameSpace, String s1) throws RSBException {
        attributes = new Hashtable();
        children = new Vector();
        name = "";
        namespaceStack = new Stack();
        searching = false;
        caseSensitive = false;
        namespaces = new Hashtable();
        defaultPrefixes = new Vector();
        NamespaceInfo namespaceinfo = new NamespaceInfo();
        namespaceinfo.parse(s1);
        if (namespaceinfo.prefix == null) {
            throw new RSBException("rsb:namespace_check", "The namespace specified '" + s1 + "' is not a valid namespace declaration");
        } else {
            namespaces.put(namespaceinfo.prefix, namespaceinfo.uri);
            name = nameSpace;
            return;
        }
    }

    /**
     * Null or empty prefixes or URIs are ignored silently. The prefix is normalised by
     * RsbUtils.toLowerAlphanumeric and dropped if that returns null. A later URI for the same
     * prefix replaces the earlier one.
     */
    public void addNamespace(String s, String s1) throws RSBException {
        if (s == null || s.equals("") || s1 == null || s1.equals("")) {
            return;
        }
        s = RsbUtils.toLowerAlphanumeric(s);
        if (s != null) {
            namespaces.put(s, s1);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Switching to case-sensitive is always allowed; switching to case-insensitive is only allowed
     * while the bag has no attributes.
     */
    public void setCaseSensitive(boolean b) throws RSBException {
        if (!b && attributes.size() > 0) {
            throw new RSBException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
        } else {
            caseSensitive = b;
            return;
        }
    }

    /**
     * Duplicates are detected by identity (==), so the same instance is never added twice, but
     * distinct equal bags are.
     */
    public void addChild(PropertyBag item) {
        for (int i = 0; i < children.size(); i++) {
            PropertyBag item1 = (PropertyBag)children.get(i);
            if (item1 == item) {
                return;
            }
        }

        children.add(item);
    }

    /**
     * Returns a new Vector holding the pushed prefixes from bottom to top, followed by the default
     * prefixes.
     */
    public Vector getPrefixes() {
        Vector vector = new Vector();
        int i;
        for (i = 0; i < namespaceStack.size(); i++) {
            vector.add(namespaceStack.elementAt(i));
        }

        for (i = 0; i < defaultPrefixes.size(); i++) {
            vector.add(defaultPrefixes.elementAt(i));
        }

        return vector;
    }

    /**
     * Returns the live Vector, so changes made through it alter this bag's children.
     */
    public Vector getChildren() {
        return children;
    }

    public void setChildren(Vector vector) {
        children = vector;
    }

    /**
     * Appends to any existing list instead of replacing it. For example, addValue("a","x") twice
     * stores a → [x, x]. Invalid names, wildcard or indexed names, and null values are rejected
     * with an RSBException. A prefix is kept as written, not resolved through the namespace table.
     */
    public void addValue(String name, String value) throws RSBException {
        ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(name, caseSensitive);
        if (columninfo == null) {
            throw new RSBException("rsb:item", "Invalid attribute name: '" + name + "'.");
        }
        if (columninfo.wildcard || columninfo.indexed) {
            throw new RSBException("rsb:item", "Attribute '" + name + "' is a meta attribute used to find the number of values available. It cannot be set.");
        }
        if (value == null) {
            throw new RSBException("rsb:item", "The value must not be null if it is to be added to the attribute '" + name + "'.");
        }
        String s;
        if (columninfo.prefix == null) {
            s = columninfo.name;
        } else {
            s = columninfo.prefix + ":" + columninfo.name;
        }
        Vector vector = (Vector)attributes.get(s);
        if (vector == null) {
            vector = new Vector();
        }
        vector.add(value);
        attributes.put(s, vector);
        return;
    }

    /**
     * A null key, "*" or "*:*" installs a fresh empty table, so a table obtained earlier from
     * getAttributes keeps its contents. Any other pattern removes only the matching keys of this
     * bag, because children are not searched.
     */
    public void removeAttribute(String key) throws RSBException {
        int i;
        if (key == null || key.equals("*") || key.equals("*:*")) {
            attributes = new Hashtable();
            return;
        }
        Vector vector = matchKeys(key, false);
        for (i = 0; i < vector.size(); i++) {
            attributes.remove(vector.elementAt(i));
        }

    }

    public Hashtable getAttributes() {
        return attributes;
    }

    public void clearChildren() {
        children.clear();
    }

    public void addDefaultPrefixes(String as[]) {
        for (int i = 0; i < as.length; i++) {
            defaultPrefixes.add(as[i]);
        }

    }

    public void setDefaultPrefixes(Vector vector) {
        defaultPrefixes = vector;
    }

    /**
     * Builds a bag with the same case setting and namespaces. For each key matching the pattern,
     * it copies into a new Vector the list that findValues finds. findValues looks in this bag
     * before the children, so a key present in both takes this bag's values.
     */
    public PropertyBag subsetCopy(String s, boolean flag) throws RSBException {
        PropertyBag propertybag = new PropertyBag(caseSensitive);
        java.util.Enumeration enumeration = namespaces.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            propertybag.addNamespace(key, (String)namespaces.get(key));
        }
        Vector vector = matchKeys(s, flag);
        for (int i = 0; i < vector.size(); i++) {
            String key = (String)vector.elementAt(i);
            Vector items = findValues(key, flag);
            propertybag.putValues(key, new Vector(items));
        }

        return propertybag;
    }

    /**
     * Collects keys whose prefix is bound to the namespace URI s in this bag's own table; children
     * use their own bindings when recursed into. Keys starting with '_' and keys without a colon
     * are skipped. For example, with x bound to "urn:a", the keys x:id, y:id and name yield only
     * x:id. The Hashtable acts as a set, with empty-string values.
     */
    private void collectMatchingKeys(String s, Hashtable hashtable, boolean flag) {
        if (searching) {
            return;
        }
        Vector vector = findPrefixesForUri(s);
        searching = true;
        if (vector.size() > 0) {
            Enumeration enumeration = attributes.keys();
            do {
                if (!enumeration.hasMoreElements()) {
                    break;
                }
                String s1 = (String)enumeration.nextElement();
                if (s1.charAt(0) != '_') {
                    String s2 = "";
                    int i;
                    if ((i = s1.indexOf(":")) != -1) {
                        s2 = s1.substring(0, i);
                        for (int j = 0; j < vector.size(); j++) {
                            if (s2.equals(vector.elementAt(j))) {
                                hashtable.put(s1, "");
                            }
                        }

                    }
                }
            } while (true);
        }
        // Children are searched even when this bag has no prefix bound to the URI.
        if (flag) {
            for (int k = 0; k < children.size(); k++) {
                PropertyBag item = (PropertyBag)children.elementAt(k);
                item.collectMatchingKeys(s, hashtable, flag);
            }

        }
        searching = false;
    }

    /**
     * Each key is split at its first colon into a prefix and a local name. The prefix must match
     * the pattern's prefix by wildcard; if the pattern has no prefix, the key must be unprefixed,
     * except that with FeatureFlags.isEnabled(5) a name of "*" accepts any prefix. The local name
     * must match exactly, or by wildcard for wildcard patterns.
     */
    public void collectMatches(ColumnInfo columninfo, Hashtable hashtable, boolean flag) {
        if (!searching) {
            searching = true;
            Enumeration enumeration = attributes.keys();
            do {
                if (!enumeration.hasMoreElements()) {
                    break;
                }
                boolean flag1 = false;
                boolean flag2 = false;
                boolean flag3 = false;
                String s = (String)enumeration.nextElement();
                String s1 = "";
                String s3 = "";
                int j = s.indexOf(":");
                int k;
                // a colon after an '@' does not separate a prefix
                if (j != -1 && ((k = s.indexOf("@")) >= 0 && j > k)) {
                    j = -1;
                }
                // Examples: "ns:a@b:c" splits into prefix "ns" and name "a@b:c"; in "a@b:c" the
                // colon follows '@', so the whole key is the name.
                if (j != -1) {
                    s1 = s.substring(0, j);
                    s3 = s.substring(j + 1);
                } else {
                    s3 = s;
                }
                if (columninfo.prefix != null) {
                    if (WildcardMatcher.matches(s1, columninfo.prefix)) {
                        flag2 = true;
                    }
                } else {
                    if (s1.equals("")) {
                        flag2 = true;
                    }
                    if (FeatureFlags.isEnabled(5) && columninfo.name.equals("*")) {
                        flag2 = true;
                    }
                }
                if (columninfo.name != null) {
                    if (columninfo.wildcard) {
                        if (WildcardMatcher.matches(s3, columninfo.name)) {
                            flag3 = true;
                        }
                    } else if (columninfo.name.equals(s3)) {
                        flag3 = true;
                    }
                }
                if (flag2 && flag3) {
                    Vector vector = (Vector)attributes.get(s);
                    // An index of -1 yields one synthetic entry per value. For example, a → [p, q]
                    // adds "a#1" and "a#2", which are not stored keys; this is how wildcard counts
                    // can count values instead of keys.
                    if (columninfo.indexed && columninfo.index == -1) {
                        for (int i1 = 0; i1 < vector.size(); i1++) {
                            hashtable.put(s + "#" + (i1 + 1), "");
                        }

                    } else {
                        hashtable.put(s, "");
                    }
                }
            } while (true);
            if (flag) {
                for (int l = 0; l < children.size(); l++) {
                    PropertyBag item = (PropertyBag)children.elementAt(l);
                    item.collectMatches(columninfo, hashtable, flag);
                }

            }
            searching = false;
        }
    }

    /**
     * Does nothing for null. When both bags have the same case setting, each copied list replaces
     * any list stored under the same key. Otherwise each value is written as "key#n" through
     * setAttribute, which reparses it under this bag's setting and overwrites by position. For
     * example, if a → [x, y, z] here and a → [p] in the other bag, and "a#1" parses back to "a",
     * the result is [p, y, z].
     */
    public void merge(PropertyBag item, boolean flag) throws RSBException {
        if (item == null) {
            return;
        }
        Hashtable table1 = item.getNamespaces();
        java.util.Enumeration ienum = table1.keys();
        while (ienum.hasMoreElements()) {
            String key = (String)ienum.nextElement();
            addNamespace(key, (String)table1.get(key));
        }
        Enumeration enumeration2 = item.attributes.keys();
        while (enumeration2.hasMoreElements()) {
            String s = (String)enumeration2.nextElement();
            Vector vector1 = new Vector((Vector)item.attributes.get(s));

            if (item.isCaseSensitive() == isCaseSensitive()) {
                putValues(s, vector1);
            } else {
                for (int i = 0; i < vector1.size(); i++) {
                    setAttribute(s + "#" + (i + 1), (String)vector1.elementAt(i));
                }

            }
        }
        // The identity check stops a bag that shares its child Vector from appending to the Vector
        // it is iterating, which would grow it forever. Children are appended by reference with no
        // duplicate check.
        if (flag && children != item.children) {
            for (int j = 0; j < item.children.size(); j++) {
                PropertyBag item3 = (PropertyBag)item.children.elementAt(j);
                children.add(item3);
            }

        }
    }

    /**
     * Reverse lookup returning every prefix in this bag's own table that is bound to URI s; the
     * result is empty when none is.
     */
    private Vector findPrefixesForUri(String s) {
        Vector vector = new Vector();
        Enumeration enumeration = namespaces.keys();
        while (enumeration.hasMoreElements()) {
            String s1 = (String)enumeration.nextElement();
            if (((String)namespaces.get(s1)).equals(s)) {
                vector.add(s1);
            }
        }

        return vector;
    }

    public String getValue(String s) throws RSBException {
        return getValue(s, true);
    }

    /**
     * Returns null for an unparsable name, whereas getValueAt and countValues throw in that case.
     */
    public String getValue(String s, boolean flag) throws RSBException {
        String s1 = null;
        ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(s, caseSensitive);
        if (columninfo == null) {
            return s1;
        } else {
            s1 = resolveValue(columninfo, flag);
            return s1;
        }
    }

    /**
     * For a wildcard, returns the number of matches as a decimal string; namespace-qualified
     * wildcards are rejected. Otherwise the lookup depends on the name: with no prefix,
     * findValues, which also tries default and pushed prefixes; when namespace-qualified, the
     * prefix is treated as a URI; otherwise the literal "prefix:name". For an indexed name, index
     * -1 gives the count and n gives the 1-based nth value, or null when fewer exist. A plain name
     * with more than one value throws, and one with none gives null.
     */
    public String resolveValue(ColumnInfo columninfo, boolean flag) throws RSBException {
        String s1 = null;
        Object obj = null;
        if (columninfo.wildcard) {
            if (columninfo.namespaceQualified) {
                throw new RSBException("rsb:item", "Invalid attribute name: '" + columninfo.name + "'.");
            }
            Hashtable hashtable = new Hashtable();

            collectMatches(columninfo, hashtable, flag);
            s1 = hashtable.size() + "";
        } else {
            Vector vector;
            if (columninfo.prefix == null) {
                vector = findValues(columninfo.name, flag);
            } else if (columninfo.namespaceQualified) {
                vector = findValuesByPrefix(columninfo.prefix, columninfo.name, flag);
            } else {
                vector = findValues(columninfo.prefix + ":" + columninfo.name, flag);
            }
            if (vector != null) {
                if (columninfo.indexed) {
                    if (columninfo.index == -1) {
                        s1 = vector.size() + "";
                    } else if (vector.size() >= columninfo.index) {
                        s1 = (String)vector.elementAt(columninfo.index - 1);
                    }
                } else {
                    if (vector.size() > 1) {
                        throw new RSBException("rsb:item", "More than one value is available for the attribute '" + columninfo.name + "'. Please be explicit by using a name of the form attrname#1.");
                    }
                    if (vector.size() == 1) {
                        s1 = (String)vector.elementAt(0);
                    }
                }
            }
        }
        return s1;
    }

    /**
     * Uses the same lookup as resolveValue, but the 1-based index comes as an argument. Index 0
     * and indexed or wildcard names are rejected, and an index past the end gives null.
     */
    public String getValueAt(String s, boolean flag, int i) throws RSBException {
        String s1 = null;
        Object obj = null;
        ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(s, caseSensitive);
        if (columninfo == null || columninfo.indexed || columninfo.wildcard) {
            throw new RSBException("rsb:item", "Invalid attribute name: '" + s + "'.");
        }
        if (i == 0) {
            throw new RSBException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
        }
        Vector vector;
        if (columninfo.prefix == null) {
            vector = findValues(columninfo.name, flag);
        } else if (columninfo.namespaceQualified) {
            vector = findValuesByPrefix(columninfo.prefix, columninfo.name, flag);
        } else {
            vector = findValues(columninfo.prefix + ":" + columninfo.name, flag);
        }
        if (vector != null && vector.size() >= i) {
            s1 = (String)vector.elementAt(i - 1);
        }
        return s1;
    }

    public String getValueAt(String s, int i) throws RSBException {
        return getValueAt(s, true, i);
    }

    public int countValues(String s) throws RSBException {
        return countValues(s, true);
    }

    /**
     * For a plain name, returns how many values it has. For an indexed name it returns 1 if at
     * least that many values exist, else 0. For example, with a → [x, y], "a" gives 2, "a#2" gives
     * 1 and "a#3" gives 0. Wildcards are rejected.
     */
    public int countValues(String s, boolean flag) throws RSBException {
        int i = 0;
        Object obj = null;
        ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(s, caseSensitive);
        if (columninfo == null || columninfo.wildcard) {
            throw new RSBException("rsb:item", "Invalid attribute name: '" + s + "'.");
        }
        Vector vector;
        if (columninfo.prefix == null) {
            vector = findValues(columninfo.name, flag);
        } else if (columninfo.namespaceQualified) {
            vector = findValuesByPrefix(columninfo.prefix, columninfo.name, flag);
        } else {
            vector = findValues(columninfo.prefix + ":" + columninfo.name, flag);
        }
        if (vector != null) {
            if (columninfo.indexed) {
                if (vector.size() >= columninfo.index) {
                    i = 1;
                }
            } else {
                i = vector.size();
            }
        }
        return i;
    }

    /**
     * Tries the exact key first. For a key without a colon, it then tries each default prefix in
     * order and then the pushed prefixes bottom-up. If recursion is on, it asks each child in
     * turn, and the first non-null result wins. For example, with default prefix d and d:x → [1],
     * findValues("x") returns [1]. The stored Vector itself is returned, so mutating it changes
     * the bag. Null is returned when this bag is already being searched.
     */
    public Vector findValues(String s, boolean flag) {
        Vector vector = null;
        if (searching) {
            return vector;
        }
        searching = true;
        int i = s.indexOf(":");
        vector = (Vector)attributes.get(s);
        if (vector == null && i == -1) {
            for (int j = 0; j < defaultPrefixes.size(); j++) {
                String s1 = (String)defaultPrefixes.elementAt(j);
                vector = (Vector)attributes.get(s1 + ":" + s);
                if (vector != null) {
                    break;
                }
            }

        }
        if (vector == null && i == -1) {
            for (int k = 0; k < namespaceStack.size(); k++) {
                String s2 = (String)namespaceStack.elementAt(k);
                vector = (Vector)attributes.get(s2 + ":" + s);
                if (vector != null) {
                    break;
                }
            }

        }
        if (vector == null && flag) {
            for (int l = 0; l < children.size(); l++) {
                PropertyBag item = (PropertyBag)children.elementAt(l);
                vector = item.findValues(s, flag);
                if (vector != null) {
                    break;
                }
            }

        }
        searching = false;
        return vector;
    }

    /**
     * Here s is a URI. Each prefix bound to it in this bag is tried, then children, each resolving
     * the URI through its own namespace table.
     */
    public Vector findValuesByPrefix(String s, String s1, boolean flag) {
        Vector vector = null;
        if (searching) {
            return vector;
        }
        searching = true;
        Vector vector1 = findPrefixesForUri(s);
        for (int i = 0; i < vector1.size(); i++) {
            String s2 = (String)vector1.elementAt(i);
            vector = (Vector)attributes.get(s2 + ":" + s1);
            if (vector != null) {
                break;
            }
        }

        if (vector == null && flag) {
            for (int j = 0; j < children.size(); j++) {
                PropertyBag item = (PropertyBag)children.elementAt(j);
                vector = item.findValuesByPrefix(s, s1, flag);
                if (vector != null) {
                    break;
                }
            }

        }
        searching = false;
        return vector;
    }

    /**
     * Returns null both when no list is found and when the list is empty.
     */
    public String getFirstValue(String s, boolean flag) {
        Vector vector = findValues(s, flag);
        if (vector == null || vector.size() < 1) {
            return null;
        } else {
            return (String)vector.elementAt(0);
        }
    }

    public Vector getChildNodes() {
        return children;
    }

    /**
     * Normalises the prefix the same way addNamespace does, so lookups hit the stored keys.
     */
    public String getNamespaceUri(String s) {
        Object obj = null;
        s = RsbUtils.toLowerAlphanumeric(s);
        if (s == null) {
            return null;
        } else {
            return (String)namespaces.get(s);
        }
    }

    public Hashtable getNamespaces() {
        return namespaces;
    }

    /**
     * Returns the matching attribute keys, not their values, searching children as well.
     */
    public Vector findValues(String s) {
        return matchKeys(s, true);
    }

    /**
     * A null pattern means "*:*". A leading '@' makes the rest a namespace URI matched through
     * prefixes; any other pattern is parsed, and an unparsable one gives an empty Vector. Keys
     * found in several bags appear once, and the order follows Hashtable enumeration, which is
     * unspecified.
     */
    public Vector matchKeys(String s, boolean flag) {
        if (s == null) {
            s = "*:*";
        }
        Hashtable hashtable = new Hashtable();

        if (s.charAt(0) == '@') {
            collectMatchingKeys(s.substring(1), hashtable, flag);
        } else {
            ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(s, caseSensitive);
            if (columninfo == null) {
                return new Vector();
            }
            collectMatches(columninfo, hashtable, flag);
        }
        Vector vector = new Vector();
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            vector.add(enumeration.nextElement());
        }
        return vector;
    }

    /**
     * Pops i prefixes; popping more than were pushed throws EmptyStackException, so pushes and
     * pops must be balanced.
     */
    public void popPrefixes(int i) throws RSBException {
        for (int j = 0; j < i; j++) {
            namespaceStack.pop();
        }

    }

    public void pushPrefix(String s) throws RSBException {
        namespaceStack.push(s);
    }

    /**
     * Removes the binding only when the normalised prefix is currently bound to exactly that URI.
     */
    public void removeNamespace(String s, String s1) throws RSBException {
        if (s == null || s.equals("") || s1 == null || s1.equals("") || (s = RsbUtils.toLowerAlphanumeric(s)) == null) {
            return;
        }
        String s2 = (String)namespaces.get(s);
        if (s2 != null && s2.equals(s1)) {
            namespaces.remove(s);
        }
    }

    /**
     * Returns false where setAttribute would throw, for an invalid name, a wildcard or an index
     * above 16384.
     */
    public boolean trySetAttribute(String s, String s1) {
        try {
            return setAttributeValue(s, s1, true);
        } catch (RSBException ex) {
            return false;
        }
    }

    public void setAttribute(String s, String s1) throws RSBException {
        setAttributeValue(s, s1, false);
    }

    /**
     * A plain name with a value replaces the whole list with one value, and with null removes the
     * key. An indexed name with index -1 appends. Index n pads with empty strings up to n values
     * and then sets position n. With a null value, an indexed name removes the nth value and drops
     * the key once the list is empty. Clearing a missing indexed attribute returns false.
     */
    private boolean setAttributeValue(String s, String s1, boolean flag) throws RSBException {
        String s2;
        ColumnInfo columninfo = RsbUtils.parseItemNameWithCase(s, caseSensitive);
        if (columninfo == null) {
            if (flag) {
                return false;
            }
            throw new RSBException("rsb:item", "Invalid attribute name: '" + s + "'.");
        }
        if (columninfo.wildcard) {
            if (flag) {
                return false;
            }
            throw new RSBException("rsb:item", "Attribute '" + s + "' is a meta attribute used to find the number of values available. It cannot be set.");
        }
        if (columninfo.prefix == null) {
            s2 = columninfo.name;
        } else {
            s2 = columninfo.prefix + ":" + columninfo.name;
        }
        if (columninfo.indexed) {
            Vector vector = (Vector)attributes.get(s2);
            if (vector == null) {
                if (s1 == null) {
                    return false;
                }
                vector = new Vector();
            }
            if (s1 != null) {
                if (columninfo.index == -1) {
                    vector.add(s1);
                } else {
                    // Limits padding, so at most 16384 values are created this way.
                    if (columninfo.index > 16384) {
                        if (flag) {
                            return false;
                        }
                        throw new RSBException("rsb:item", "An attribute cannot hold more than 16384 values.");
                    }
                    // Each pass adds one empty string at the end, leaving size equal to the index.
                    // For example, [x] with a#3=z becomes [x, "", ""] and then [x, "", z].
                    for (int i = vector.size(); i < columninfo.index; i++) {
                        vector.insertElementAt("", vector.size());
                    }

                    vector.setElementAt(s1, columninfo.index - 1);
                }
                attributes.put(s2, vector);
            } else if (vector.size() >= columninfo.index && columninfo.index > 0) {
                vector.removeElementAt(columninfo.index - 1);
                if (vector.size() == 0) {
                    attributes.remove(s2);
                }
            }
        } else if (s1 != null) {
            Vector vector1 = new Vector();
            vector1.insertElementAt(s1, 0);
            attributes.put(s2, vector1);
        } else {
            attributes.remove(s2);
        }
        return true;
    }

    /**
     * Uses the raw key without parsing or validation, replacing the whole list; null removes the
     * key.
     */
    public void setSingleValue(String s, String s1) {
        if (s1 != null) {
            Vector vector = new Vector();
            vector.insertElementAt(s1, 0);
            attributes.put(s, vector);
        } else {
            attributes.remove(s);
        }
    }

    /**
     * Uses the raw key without parsing; a null value is ignored rather than removing anything.
     */
    public void appendValue(String s, String value) {
        if (value != null) {
            Vector vector = (Vector)attributes.get(s);
            if (vector == null) {
                vector = new Vector();
            }
            vector.add(value);
            attributes.put(s, vector);
        }
    }

    /**
     * Stores the caller's Vector itself, so later changes to it show in the bag; null removes the
     * key.
     */
    public void putValues(String s, Vector vector) {
        if (vector != null) {
            attributes.put(s, vector);
        } else {
            attributes.remove(s);
        }
    }

    public void setChildNodes(Vector vector) {
        children = vector;
    }

    public Vector getDefaultPrefixes() {
        return defaultPrefixes;
    }

    public void setAttributes(Hashtable hashtable) {
        attributes = hashtable;
    }

    /**
     * Writes one line per key matched by "*", searching children too. Each line holds the key,
     * "=", the values from findValues joined by ", ", and the ending " \r\n".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Vector vector = findValues("*");
        for (int i = 0; i < vector.size(); i++) {
            String s = (String)vector.get(i);
            buffer.append(s).append("=");
            Vector vector1 = findValues(s, true);
            for (int j = 0; j < vector1.size(); j++) {
                buffer.append((String)vector1.get(j));
                if (j != vector1.size() - 1) {
                    buffer.append(", ");
                }
            }

            buffer.append(" \r\n");
        }

        return buffer.toString();
    }
}
