package LanveZa;

import java.util.Vector;

/**
 * The encryptor class allows to encrypt and decrypt data stored into XML file.
 */
public class XmlEncryptor extends XmlSecurityBase implements XmlEncryptionEvents {
	/** Table with encrypted data reference */
	private ElementList encryptedDataRefs = new ElementList();
	/** Table with external encrypted key reference */
	private ElementList encryptedKeyRefs = new ElementList();
	/** Symmetric key value */
	private ByteValue keyBytes = new ByteValue();
	/** Key name */
	private StringValue keyName = new StringValue();
	/** XPath to key data 	 */	
	private StringValue encryptedKeyXPath = new StringValue(); 
	/** Encrypted data reference list */
	private ElementList dataReferenceTable = new ElementList();
	/** Key reference list */
	private ElementList keyReferenceTable = new ElementList();
	/** Encoded symmetric key */
	private StringValue encryptedKeyData = new StringValue();
	/** Encryption algorithm*/
	private StringValue algorithm = new StringValue();
	/** Is OAEP padding enabled */
	private boolean oaepEnabled;
	/** Encryption key */
	private CertEntry encryptionKey;
	/** Key encryption key */
	private CertEntry keyEncryptionKey;
	/** Encrypted key data list */
	private Vector keyDataList = new Vector();
	/** Key references */
	private Vector keyReferences = new Vector();
	/** Encrypted data references */
	private Vector encryptedDataElements = new Vector();
	/** Encrypted key references */
	private Vector encryptedKeyElements = new Vector();
	
	private XmlEncryptionEvents delegate = null;

	/**
	 * A doc that implements XmlEncryptionEvents receives status, progress and log events;
	 * otherwise they are dropped. An AppException from reset is swallowed, so construction does
	 * not fail on it.
	 */
	public XmlEncryptor( Object doc, Object wrk )
	{
		super(doc,wrk);
		
		if( doc instanceof XmlEncryptionEvents )
		{
			delegate = (XmlEncryptionEvents)doc;
		}
				
		try 
		{
			oaepEnabled = false;
			reset();
		} 
		catch (AppException e) 
		{
			;
		}
	}

	/**
	 * Events are forwarded only when a delegate was found at construction.
	 */
	@Override
	public void onStatus( int i, String label ){
		if( delegate != null ) delegate.onStatus(i,label);
	}
	
	@Override
	public void onProgress( String desc, int fd )
	{
		if( delegate != null ) delegate.onProgress(desc, fd);
	}
	
	@Override
	public void onLog( String args )
	{
		if( delegate != null ) delegate.onLog(args);
	}
	
	/**
	 * Return key encryption key. 
	 */
	public CertEntry getKeyEncryptionKey()
	{
		return keyEncryptionKey;
	}

	/**
	 * Set key encryption key.  
	 * @param value Key to set
	 */
	public void setKeyEncryptionKey( CertEntry value )
	{
		this.keyEncryptionKey = value;
	}

	/**
	 * Return encryption key.
	 */
	public CertEntry getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 * Set encryption key. 
	 */
	public void setEncryptionKey( CertEntry value )
	{
		this.encryptionKey = value;
	}
	
	/**
	 * Return encryption key value. 
	 */
	public byte[] getKeyValue()
	{
		return keyBytes.getBytes();
	}
	
	/**
	 * Return all key reference list. 
	 */
	public Vector getKeyReferences()
	{
		return keyReferences;
	}

	/**
	 * Set encryption key value. 
	 * @param value Array of encryption key
	 */
	public void setKeyValue( byte[] value )
	{
		keyBytes.setBytes(value);
	}
	
	/**
	 * Return encryption algorithm's name.
	 */
	@Override
	public String getAlgorithm()
	{
		return algorithm.get();
	}

	/**
	 * Set encryption algorithm's name.  
	 * @param value Name of algorithm
	 */
	@Override
	public void setAlgorithm( String value )
	{
		algorithm.set(value);
	}
	
	/**
	 * Return the true if OAEP padding is enabled, 
	 * otherwise return false. 
	 */
	@Override
	public boolean isUseOAEP()
	{
		return oaepEnabled;
	}

	/**
	 * Set to true to enable OAEP padding, 
	 * otherwise set to false. 
	 */
	@Override
	public void setUseOAEP( boolean value )
	{
		this.oaepEnabled = value;
	}

	/**
	 * Set the key name. 
	 * @param value Name of key
	 */
	@Override
	public void setKeyName(String value)
	{
		keyName.set(value);
	}

	/**
	 * Return key name. 
	 */
	@Override
	public String getKeyName()
	{
		return keyName.get();
	}

	/**
	 * Return key XPath expression.
	 */
	@Override
	public String getEncryptedKeyXPath()
	{
		return encryptedKeyXPath.get();
	}
	
	/**
	 * Set key XPath expression. 
	 */
	@Override
	public void setEncryptedKeyXPath( String value)
	{
		encryptedKeyXPath.set(value);
	}
	
	/**
	 * Encrypt XML in string format.  
	 */
	public void encrypt() throws AppException
	{
		trace( "--Start encrypt xml.--");
		
		// prepare runs outside the try, so if it fails no output is set. The finally block sets
		// output from the working XML even when a step throws, and clears the copied input.
		prepare();
		
		try
		{
			encryptedKeyData.set(getInputXml());
			// Key data is encrypted before references; both steps get the same keyReferenceTable
			// and dataReferenceTable.
			encryptKeyData();
			encryptReferences();
		}
		finally
		{
			trace("--Finish encrypt xml.");
			setOutputXml(getWorkingXml());
			encryptedKeyData.clear();
		}
	}

	/**
	 * Decrypt XML in string format. 
	 */
	public void decrypt() throws AppException 
	{
		trace( "--Start decrypt xml.--");
				
		prepare();

		try
		{
			// Working XML is replaced by the input only when source is set; loadEncryptedData then
			// reads the output XML. The working XML is emptied afterwards.
			if(source != null) setWorkingXml(getInputXml());
			loadEncryptedData();
			decryptData();
		}
		finally
		{
			trace("--Finish decrypt xml.");
			setOutputXml(getWorkingXml());
			setWorkingXml("");
		}
	}
	
	/**
	 * Clear data  
	 */
	@Override
	public void reset() throws AppException {
		super.reset();
		
		// These null checks cover a call made before this class's field initializers have run,
		// such as one from the superclass constructor.
		if( encryptedKeyRefs == null )
			encryptedKeyRefs = new ElementList();

		if( encryptedDataRefs == null )
			encryptedDataRefs = new ElementList();

		if( keyDataList == null )
			keyDataList = new Vector();

		if( keyReferences == null )
			keyReferences = new Vector();

		if( encryptedDataElements == null )
			encryptedDataElements = new Vector();

		if( encryptedKeyElements == null )
			encryptedKeyElements = new Vector();

		if( keyBytes == null )
			keyBytes = new ByteValue();

		if( keyName == null )
			keyName = new StringValue();
		
		if( dataReferenceTable == null )
			dataReferenceTable = new ElementList();

		if( keyReferenceTable == null )
			keyReferenceTable = new ElementList();

		if( encryptedKeyXPath == null )
			encryptedKeyXPath = new StringValue();

		if( encryptedKeyData == null )
			encryptedKeyData = new StringValue();
		
		if( algorithm == null )
			algorithm = new StringValue();
		
		// After reset the algorithm is "3DES" and encryptionKey is null, while keyEncryptionKey
		// and the OAEP flag are kept.
		encryptionKey = null;
		algorithm.set("3DES"); 
		
		encryptedKeyRefs.clear();
		encryptedDataRefs.clear();
		dataReferenceTable.clear();
		keyReferenceTable.clear();

		keyDataList.clear();
		keyReferences.clear();
		encryptedDataElements.clear();
		encryptedKeyElements.clear();

		keyBytes.clear();
		keyName.clear();
		encryptedKeyXPath.clear();
		encryptedKeyData.clear();		
		
		setOutputFormat( 2 );
	}
	
	/**
	 * At least one EncryptedData element is required, or AppException 608 is thrown. Data elements
	 * load with the flag false and key elements with true; both element lists are cleared and
	 * rebuilt on each call.
	 */
	private void loadEncryptedData() 
	{
		EncryptedDataScanner dse = new EncryptedDataScanner();
		
		dse.setXml(getOutputXml());
		dse.setOwner((SecurityComponent) this);
		dse.collect(encryptedDataRefs, encryptedKeyRefs);
		
		if (encryptedDataRefs.size() == 0)
		{
			throw new AppException(608,
                    "Required element \"<EncryptedData>\" is missing.");
		}
		encryptedDataElements.clear();
		encryptedKeyElements.clear();
		
		for( int i=0; i < encryptedDataRefs.size(); i++ )
		{
			EncryptedDataElement edr = new EncryptedDataElement();
			encryptedDataElements.add(edr);
			
			((EncryptedDataElement)encryptedDataElements.get(encryptedDataElements.size()-1)).load(encryptedDataRefs.get(i), false); 
		}
		
		for (int i = 0; i < encryptedKeyRefs.size(); i++) 
		{
			EncryptedDataElement edr = new EncryptedDataElement();
			encryptedKeyElements.add(edr);
			
			((EncryptedDataElement)encryptedKeyElements.get(encryptedKeyElements.size() - 1)).load(encryptedKeyRefs.get(i), true); 
		}
	}

	private void encryptKeyData()
	{
		KeyDataEncryptor kde = new KeyDataEncryptor();
		
		kde.setXml(getOutputXml());
		kde.setOwner((SecurityComponent) this);
		kde.setKeyData(encryptedKeyData.get());

		kde.encrypt(this, keyReferences, keyBytes, keyEncryptionKey,
				keyReferenceTable, dataReferenceTable); 
	}

	private void encryptReferences()
	{
	    ReferenceEncryptor deo = new ReferenceEncryptor();		
		
		deo.setXml(getOutputXml());
		deo.setKeyData(encryptedKeyData.get());

		deo.encrypt(this, keyReferenceTable, dataReferenceTable);
	}

	private void decryptData()
	{
		DataDecryptor dde = new DataDecryptor();

		dde.setXml(getOutputXml());
		dde.setOwner((SecurityComponent) this);

		dde.decrypt(this, encryptedDataElements, encryptedKeyElements, keyBytes,
				encryptionKey);
	}
	
	/**
	 * Get returns the current value, with UseOAEP as "true" or "false"; set returns an empty
	 * string. Unknown names go to the superclass.
	 */
	@Override protected String handleProperty( ConfigProperty p ) throws AppException 
	{
		if( p.is( "KeyName" ) ) 
		{
			if( p.isGet() ) 
				return getKeyName();
			setKeyName(p.getValue());
		}
		else if( p.is( "UseOAEP" ) ) 
		{
			if( p.isGet() ) 
				return isUseOAEP()+"";
			setUseOAEP(p.getBoolean());
		}
		else if( p.is( "EncryptedKeyXPath" ) ) 
		{
			if( p.isGet() ) 
				return encryptedKeyXPath.get();
			encryptedKeyXPath.set(p.getValue());
		}
		else 
		{
			return super.handleProperty(p);	
		}
		return "";
	}

}
