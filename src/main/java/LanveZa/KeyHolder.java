package LanveZa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyHolder 
{
	protected PrivateKey privateKey = null;
    protected PublicKey  publicKey  = null;
    protected int keySize = 0;
    
   	public PrivateKey getPrivateKey() 
	{
		return privateKey;
	}
	
	public PublicKey getPublicKey() 
	{
		return publicKey;
	}

	public int getKeySize() 
	{
		return keySize;
	}

	protected static KeyFactory getKeyFactory( String algorithm, String type ) throws Exception
	{
	    
	    KeyFactory rsaKeyFactory = null;
	    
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
