/*
 * Declares no members of its own beyond those of Asn1Value.
 */
package LanveZa;

class DefaultTag extends Asn1Value
{
}
