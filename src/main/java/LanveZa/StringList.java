package LanveZa;

/** A list of strings. */
class StringList extends java.util.ArrayList<String> {
}
