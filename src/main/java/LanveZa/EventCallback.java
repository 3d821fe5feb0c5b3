/*
 * Declares one callback that receives a long value and an int kind.
 */
package LanveZa;

interface EventCallback
{
  public abstract void notifyEvent(long value, int kind);
}
