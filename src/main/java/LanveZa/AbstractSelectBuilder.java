/*
 * Abstract subclass of SelectBuilder that adds no members and cannot be instantiated directly.
 */
package LanveZa;

public abstract class AbstractSelectBuilder extends SelectBuilder
{

}
