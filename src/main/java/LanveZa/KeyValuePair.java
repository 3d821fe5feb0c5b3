/*
 * An ObjectPair seen as key and value, with both passed straight through.
 */
package LanveZa;

public class KeyValuePair extends ObjectPair {

    public KeyValuePair(Object p0, Object p1) {
        super(p0, p1);
    }

}
