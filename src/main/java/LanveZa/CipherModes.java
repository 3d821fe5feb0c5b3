/*
 * Holds three mode codes, 0 to 2, as public static ints.
 */
package LanveZa;

public class CipherModes extends ConstantBase{
	
	public static int ENCRYPT   = 0;
    public static int DECRYPT   = 1;
    public static int MAC       = 2;
}
