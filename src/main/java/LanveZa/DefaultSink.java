/*
 * Adds nothing to BaseSink; a concrete, package-private subclass.
 */
package LanveZa;

class DefaultSink extends BaseSink {
}
