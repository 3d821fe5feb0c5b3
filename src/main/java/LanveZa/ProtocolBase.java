/*
 * Declares a package-private subclass of ProtocolCore that adds no members of its own.
 */
package LanveZa;

class ProtocolBase extends ProtocolCore {
}
