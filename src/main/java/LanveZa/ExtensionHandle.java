/*
 * Marker interface that adds no members to those of Extension.
 */
package LanveZa;

public interface ExtensionHandle extends Extension {
}
