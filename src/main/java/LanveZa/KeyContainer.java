package LanveZa;

/** Base of key objects that can be copied. */
class KeyContainer implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
