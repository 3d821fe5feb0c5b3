package LanveZa;

/** Marker for the HTTP request classes (RsbHttpRequest and its implementations). */
public interface HttpRequestApi {
}
