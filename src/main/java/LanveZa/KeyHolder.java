/*
 * Base holder for a private and public key pair plus a type code and a size, which subclasses fill
 * through the protected fields. The getters return null or 0 until those fields are set.
 * getKeyFactory chooses how the JCA KeyFactory is looked up.
 */
package LanveZa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyHolder 
{
	protected PrivateKey privateKeyObject = null;
    protected PublicKey  publicKeyObject  = null;
    protected int keyType = 0;
    protected int keySize = 0;
    
   	public PrivateKey getPrivateKey() 
	{
		return privateKeyObject;
	}
	
	public PublicKey getPublicKey() 
	{
		return publicKeyObject;
	}

	public int getKeySize() 
	{
		return keySize;
	}

	protected static KeyFactory getKeyFactory( String algorithm, String type ) throws Exception
	{
	    
	    KeyFactory rsaKeyFactory = null;
	    
		// A null or empty type uses the default provider lookup, and otherwise type names the
		// provider. Lookup failures propagate as exceptions.
		if( type == null || type.length() == 0 ) 
		{
		    rsaKeyFactory = KeyFactory.getInstance(algorithm);
		} 
		else 
		{
		    rsaKeyFactory = KeyFactory.getInstance(algorithm,type);
	    }
		return rsaKeyFactory; 
	}

}
