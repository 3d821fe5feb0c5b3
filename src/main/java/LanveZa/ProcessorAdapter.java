/*
 * Package-private subclass of ProcessorBase that adds no members.
 */
package LanveZa;

class ProcessorAdapter extends ProcessorBase {
}
