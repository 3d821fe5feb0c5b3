/*
 * Holds a property's name, description, schema node (null by default) and optional flag.
 */
package LanveZa;

class PropertyEntry {
    String name = "";
    String description = "";
    SchemaNode schema = null;
    boolean optional = false;
}
