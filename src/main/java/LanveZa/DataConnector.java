package LanveZa;

/** Marker of a data connector. */
public interface DataConnector {
}
