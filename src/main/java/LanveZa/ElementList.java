package LanveZa;

/** A list of DOM elements found in a document. */
class ElementList extends java.util.ArrayList<org.w3c.dom.Element> {
}
