/*
 * Declares a package-private StreamBase subclass with no members of its own.
 */
package LanveZa;

class DefaultStream extends StreamBase {
}
