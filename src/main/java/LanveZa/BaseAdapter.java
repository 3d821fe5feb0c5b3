/*
 * Package-private subclass of AdapterBase that adds no members.
 */
package LanveZa;

class BaseAdapter extends AdapterBase {
}
