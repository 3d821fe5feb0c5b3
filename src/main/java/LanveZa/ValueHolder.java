package LanveZa;

interface ValueHolder {
    boolean isEmpty();

    Object getValue();
}
