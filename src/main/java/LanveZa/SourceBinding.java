package LanveZa;

/** Marker of a source bound to a connection. */
public interface SourceBinding {
}
