/*
 * Mutable holder of a name, value, item type and flag.
 */
package LanveZa;

class ItemRef {
    String name = "";
    String value = "";
    ItemType type = null;
    boolean flag = false;
}
