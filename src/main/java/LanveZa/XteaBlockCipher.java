/*
 * Declares a package-private subclass of KeyPurposeId that adds no members.
 */
package LanveZa;

class XteaBlockCipher extends KeyPurposeId
{
}
