package LanveZa;

/** Marks an object that holds a live connection (the connection context). */
interface ConnectionSource {
}
