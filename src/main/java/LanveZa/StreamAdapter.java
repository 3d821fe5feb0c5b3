/*
 * Package-private subclass of StreamBase that adds no members.
 */
package LanveZa;

class StreamAdapter extends StreamBase {
}
