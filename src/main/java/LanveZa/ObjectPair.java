/*
 * Names a Tuple of two objects, passing both straight to the Tuple constructor.
 */
package LanveZa;

public class ObjectPair extends Tuple {
    public ObjectPair(Object first, Object second) {
        super(first, second);
    }
}
