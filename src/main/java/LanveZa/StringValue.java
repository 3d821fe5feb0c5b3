package LanveZa;

/** A string held by reference, empty when cleared. */
class StringValue {
    private String value = "";

    String get() { return value; }

    void set(String s) { value = s == null ? "" : s; }

    void clear() { value = ""; }
}
