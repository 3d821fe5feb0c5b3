package LanveZa;

/** Marker of an extension. */
public interface Extension {
}
