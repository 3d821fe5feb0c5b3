/*
 * Declares a package-private subclass of CommandBase that adds no members.
 */
package LanveZa;

class DefaultCommand extends CommandBase {
}
