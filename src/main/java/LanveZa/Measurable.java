/*
 * Exposes one size figure, as a long, for implementers.
 */
package LanveZa;

interface Measurable
{
    long size();
}
