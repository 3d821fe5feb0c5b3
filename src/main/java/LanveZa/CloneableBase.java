package LanveZa;

/** Base of value objects that may be copied with clone(). */
public class CloneableBase implements Cloneable {
}
