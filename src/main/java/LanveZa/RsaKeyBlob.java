package LanveZa;

/**
 * <p>Implements an RSA key blob, an object that contains a public/private key pair and
 * allows to import/export this key pair in various formats.</p>
 * 
 */
public class RsaKeyBlob extends KeyContainer
{
    /**
     * <p>Initialize a new instance of the RsaKeyBlob class.</p>
     * 
     */
	public RsaKeyBlob()
	{
        // Initialize components
		m_publicExponent = new StringEditor();
        m_modulus = new StringEditor();
        m_primeP = new StringEditor();
        m_primeQ = new StringEditor();
        m_expDP = new StringEditor();
        m_expDQ = new StringEditor();
        m_crtCoeff = new StringEditor();
        m_privateExponent = new StringEditor();
        
        m_publicOut = new StringEditor();
        m_privateOut = new StringEditor();
        
        // Initialize instance properties
        reset();
        m_format = 0;
	}
	
	/**
	 * Constructs a new RSA key blob with the given public key numbers.
	 */
	public RsaKeyBlob( byte[] modulus, byte[] exponent )
	{
		// this() runs first so that every buffer exists, and reset has set the block size to 1024,
		// before any bytes are loaded.
		this();
		m_modulus.setBytes( modulus );
		m_publicExponent.setBytes( exponent );
	}
	
	/**
	 * Constructs a new RSA key blob with the given private key numbers.
	 */
	public RsaKeyBlob( byte[] modulus, byte[] exponent, byte[] p, byte[] q, byte[] dp, byte[] dq )
	{
		this();
		m_modulus.setBytes( modulus );
		// This constructor stores exponent as the private exponent. The public exponent and the
		// CRT coefficient stay empty.
		m_privateExponent.setBytes( exponent );
		m_primeP.setBytes( p );
		m_primeQ.setBytes( q );
		m_expDP.setBytes( dp );
		m_expDQ.setBytes( dq );
	}
    
    /**
     * <p>Returns the RSA algorithm public exponent as a byte array.</p>
     * 
     * @see #getModulus
     */
    public byte[] getPublicExponent()
    {
		return fieldBytes( m_publicExponent );
    }
    
    /**
     * <p>Sets the RSA algorithm public exponent as a byte array.</p>
     * 
     * @param value A byte array that represents the RSA algorithm public exponent.
     * @see #setModulus
     * @see #importKey
     * @see #importPrivateKey
     */
    public void setPublicExponent( byte[] value )
    {
		// A null or empty array clears the field.
		setField( m_publicExponent, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA algorithm modulus as a byte array.</p>
     *
     * @see #getPublicExponent
     */
    public byte[] getModulus()
    {
		return fieldBytes( m_modulus );
    }
    
    /**
     * <p>Sets the RSA algorithm modulus as a byte array.</p>
     *
     * @param value A byte array that represents the RSA algorithm modulus.
     * @see #setPublicExponent
    */
    public void setModulus( byte[] value )
    {
		setField( m_modulus, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * Returns the RSA algorithm first prime factor as a byte array.
     *
     * @see #getModulus
     */
    public byte[] getPrimeP()
    {
		return fieldBytes( m_primeP );
    }
    
    /**
     * <p>Sets the RSA algorithm first prime factor as a byte array.</p>
     *
     * @param value A byte array that represents the RSA algorithm first prime factor.
     * @see #setModulus
     * @see #setPrimeQ
     */
    public void setPrimeP( byte[] value )
    {
		setField( m_primeP, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA algorithm second prime factor as a byte array.</p>
     *
     * @see #getModulus
     * @see #getPrimeP
     */
    public byte[] getPrimeQ()
    {
		return fieldBytes( m_primeQ );
    }
    
    /**
     * <p>Sets the RSA algorithm second prime factor as a byte array.</p>
     *
     * @param value A byte array that represents the RSA algorithm second prime factor.
     * @see #setModulus
     * @see #setPrimeP
     */
    public void setPrimeQ( byte[] value )
    {
		setField( m_primeQ, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA first factor's CRT exponent as a byte array.</p>
     *
     * @see #getPrimeP
     */
    public byte[] getExpDP()
    {
		return fieldBytes( m_expDP );
    }
    
    /**
     * <p>Sets the RSA first factor's CRT exponent as a byte array.</p>
     *
     * @param value A byte array that represents the RSA first factor's CRT exponent.
     * @see #setPrimeP
     * @see #setExpDQ
     */
    public void setExpDP( byte[] value )
    {
		setField( m_expDP, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA second factor's CRT exponent as a byte array.</p>
     *
     * @see #getPrimeQ
     */
    public byte[] getExpDQ()
    {
		return fieldBytes( m_expDQ );
    }
    
    /**
     * <p>Sets the RSA second factor's CRT exponent as a byte array.</p>
     *
     * @param value A byte array that represents the RSA second factor's CRT exponent.
     * @see #setPrimeQ
     * @see #setExpDP
     */
    public void setExpDQ( byte[] value )
    {
		setField( m_expDQ, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA CRT coefficient as a byte array.</p>
     *
     * @see #getPrimeP
     * @see #getPrimeQ
     * @see #getExpDP
     * @see #getExpDQ
     */
    public byte[] getCrtCoeff()
    {
		return fieldBytes( m_crtCoeff );
    }
    
    /**
     * <p>Sets the RSA CRT coefficient as a byte array.</p>
     *
     * @param value A byte array that represents the RSA CRT coefficient.
     * @see #setPrimeP
     * @see #setPrimeQ
     * @see #setExpDP
     * @see #setExpDQ
     */
    public void setCrtCoeff( byte[] value )
    {
		setField( m_crtCoeff, value, 0, ( value == null ? 0 : value.length ) );
    }
    
    /**
     * <p>Returns the RSA algorithm private exponent as a byte array.</p>
     *
     * @see #getModulus
     */
    public byte[] getPrivateExponent()
    {
		return fieldBytes( m_privateExponent );
    }
    
    /**
     * <p>Sets the RSA algorithm private exponent as a byte array.</p>
     *
     * @param value A byte array that represents the RSA algorithm private exponent.
     * @see #setModulus
     * @see #setPublicExponent
     * @see #importKey
     * @see #importPrivateKey
     */
    public void setPrivateExponent( byte[] value )
    {
		setField( m_privateExponent, value, 0, (value == null ? 0 : value.length) );
    }
    
    /**
     * <p>Returns the format of the exported key.</p>
     *
     * @see #exportPublicKey
     * @see #exportPrivateKey
     */
    public int getFormat()
    {
        return m_format;
    }
    
    /**
     * <p>Sets the format of the exported key.</p>
     *
     * @param value Format to use.
     * @see #exportPublicKey
     * @see #exportPrivateKey
     */
    public void setFormat( int value )
    {
        m_format = value;
    }
	
	/**
	* <p>Sets block size.</p>
	*/
	public void setBlockSize( int blockSize )
	{
		m_blockSize = blockSize;
	}
	
	/**
     * <p>Returns the public RSA key, or an empty string if no key is set.</p>
     */
    public String exportPublicKey()
    {
        if ( isEmpty() )
            return "";
        
        m_publicOut.clear();

        // Format 0 writes the text form. Any other value writes the blob form.
        if ( m_format == 0 )
			writeKey( false, m_publicOut );
        else
			writeKeyBlob( false, m_publicOut );
        
        return m_publicOut.getText();
    }
    
    /**
     * <p>Imports a public key.</p>
     * 
     * @param value String representation of an input key.
     */
    public void importKey( String value )
    {
        // Null or empty input is ignored and leaves the current key. Otherwise validateKey throws
        // error 122 before any field changes.
        if ( value== null || value.length() <= 0  )
			return;           
            
        validateKey( value, false );
       
        // Blob text is decoded directly. Other text is converted to a blob first.
        if ( RsaKeyCodec.isBlob( value ) )
            importKeyText( value, false );
        else
            parseKey( value, false );

    }
    
    /**
     * <p>Returns the private RSA key.</p>
     * 
     * To export a private key its key algorithm parameters must be provided.
     */
    public String exportPrivateKey()
    {
        // Returns "" unless a private exponent, or all of P, Q, DP and DQ, is set.
        if ( isIncomplete() )
            return "";
        
        m_privateOut.clear();

        if ( m_format == 0 )
			writeKey( true, m_privateOut );
        else
			writeKeyBlob( true, m_privateOut );

        return m_privateOut.getText();
    }
    
    /**
     * <p>Sets a private RSA key.</p>
     * 
     * @param value String representation of an input key.
     */
    public void importPrivateKey( String value )
    {
        if ( value == null || value.length() <= 0 )
			return;          
		
		validateKey( value, true );

        if ( RsaKeyCodec.isBlob( value ) )
            importKeyText( value, true );
        else
           parseKey( value, true );
    }
    
    public void copyFrom( RsaParams params )
    {
		copyFrom( params, true );
	}

	/**
	 * The public fields are always overwritten, and a null in params clears them. Private fields
	 * change only when includePrivateValues is true.
	 */
	public void copyFrom( RsaParams params, boolean includePrivateValues)
	{
		// Public Key
        setPublicExponent( params.publicExponent);
        setModulus( params.modulus);

        // Private Key				
        if ( includePrivateValues )
        {           
            setPrivateExponent( params.privateExponent );
            setPrimeP( params.primeP );
            setPrimeQ( params.primeQ );
            setExpDP( params.expDP );
            setExpDQ( params.expDQ );
            setCrtCoeff( params.crtCoeff );
        }
	}

	/**
	 * Creates a copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Each buffer is replaced by a copy, so the clone and this object never share byte
		// storage.
		RsaKeyBlob copy = (RsaKeyBlob) super.clone();
		copy.m_publicExponent = copyField( m_publicExponent );
		copy.m_modulus = copyField( m_modulus );
		copy.m_primeP = copyField( m_primeP );
		copy.m_primeQ = copyField( m_primeQ );
		copy.m_expDP = copyField( m_expDP );
		copy.m_expDQ = copyField( m_expDQ );
		copy.m_crtCoeff = copyField( m_crtCoeff );
		copy.m_privateExponent = copyField( m_privateExponent );
		copy.m_publicOut = copyField( m_publicOut );
		copy.m_privateOut = copyField( m_privateOut );
		return copy;
	}

	private static StringEditor copyField( StringEditor src )
	{
		StringEditor dst = new StringEditor();
		dst.copyFrom( src.getBytes(), src.length() );
		return dst;
	}

	public void copyTo( RsaParams params )
	{
		copyTo(params, true);
	}

	/**
	 * Only non-empty fields are assigned, so the matching values already in params are kept for
	 * empty ones. Values go through the getters, so they are normalized first.
	 */
	public void copyTo(RsaParams params, boolean includePrivateValues)
	{
		if ( m_publicExponent.length() > 0 )
			params.publicExponent = getPublicExponent();

		if ( m_modulus.length() > 0 )
			params.modulus = getModulus();

		if ( includePrivateValues )
		{
			if ( m_privateExponent.length() > 0 )
				params.privateExponent = getPrivateExponent();

			if ( m_primeP.length() > 0 )
				params.primeP = getPrimeP();

			if ( m_primeQ.length() > 0 )
				params.primeQ = getPrimeQ();

			if ( m_expDP.length() > 0 )
				params.expDP = getExpDP();

			if ( m_expDQ.length() > 0 )
				params.expDQ = getExpDQ();

			if ( m_crtCoeff.length() > 0 )
				params.crtCoeff = getCrtCoeff();
		}
	}
    
    /**
     * Clears every key part and both output buffers, and sets the block size back to 1024. The
     * export format is kept.
     */
    public void reset()
    {
        // Public Key
        m_publicExponent.clear();
        m_modulus.clear();

        // Private Key
        m_primeP.clear();
        m_primeQ.clear();
        m_expDP.clear();
        m_expDQ.clear();
        m_crtCoeff.clear();
        m_privateExponent.clear();


        m_publicOut.clear();
        m_privateOut.clear();
        
		m_blockSize = 1024;
    }

	/**
	 * Returns true if the key blob has no parts loaded into it.
	 */
    public boolean isEmpty()
    {
        if (m_modulus.length() > 0)
            return false;
        if (m_publicExponent.length() > 0)
            return false;

        if (m_primeP.length() > 0)
            return false;
        if (m_primeQ.length() > 0)
            return false;
        if (m_expDP.length() > 0)
            return false;
        if (m_expDQ.length() > 0)
            return false;

        if (m_crtCoeff.length() > 0)
            return false;
        if (m_privateExponent.length() > 0)
            return false;

        return true;
    }

	/**
	 * Returns true if the key blob is incomplete as it lacks the needed private key values to be able to export it.
	 */
    public boolean isIncomplete()
    {
        if (isEmpty())
            return true;

        if (m_privateExponent.length() > 0)
            return false;
        if (m_primeP.length() <= 0 || m_primeQ.length() <= 0 || m_expDP.length() <= 0 || m_expDQ.length() <= 0)
            return true;

        return false;
    }
    
    /**
     * Copies only the modulus and public exponent. Private parts stay as they are.
     */
    public void copyPublicFrom( RsaKeyBlob that )
    {
        m_modulus.copyFrom( that.m_modulus.getBytes(), that.m_modulus.length() );
        m_publicExponent.copyFrom( that.m_publicExponent.getBytes(), that.m_publicExponent.length() );
    }
    
    private byte[] fieldBytes( StringEditor buf )
    {
		// The stored buffer itself is passed to normalize, using the current block size.
		RsaKeyCodec.normalize( buf, m_blockSize );
		
        return buf.getBytes();
    }
	
    /**
     * Null or a non-positive length clears the field. A range past the end throws error 105. For
     * example, offset 0 and length 128 need an array of at least 128 bytes.
     */
    private void setField( StringEditor buf, byte[] value, int offset, int length )
    {
		if (value == null || length <= 0 )
		{
            buf.clear();
		}
		else
		{
			if ( offset + length > value.length )
				throw new ArchiveException( 105, "RSA key parameters incorrect." );

			buf.setBytes( Base64.copyRange( value, offset, length ) );
		}
	}
    
	private void writeKey( boolean privateKey, StringEditor buf )
	{
		RsaParams rsaParams = new RsaParams();
		copyTo(rsaParams, privateKey);
			
		RsaKeyCodec.writeText(rsaParams, buf );
	}

	private void parseKey( String value, boolean privateKey )
	{
		StringEditor buf = new StringEditor();
		buf.setText(value);

		// Text with no bytes is skipped, and the key stays unchanged.
		if (buf.length() > 0)
			importKeyText( RsaKeyCodec.toBlob(value), privateKey );
	}
    
	/**
	 * Outputs key in blob format.
	 */
	public void writeKeyBlob( boolean privateKey, StringEditor buf )
	{
		// Throws error 102 when no part is set. exportPublicKey checks for this first and returns
		// "" instead.
		if ( isEmpty() )
			throw new ArchiveException( 102, "No Key specified." );

		RsaParams rsaParams = new RsaParams();
		copyTo(rsaParams, privateKey);

		buf.setText( KeyBlobCodec.encode(rsaParams, privateKey) );
	} 
	
	/**
	 * Imports key from blob format.
	 */
	public void importKeyText( String value, boolean privateKey )
	{		
		RsaParams rsaParams = (RsaParams) KeyBlobCodec.decode( new CertEntry( 17, value, "", "*" ));	
		copyFrom ( rsaParams, privateKey);
	}

	/**
	 * Runs after trimming. A private key needs a "-----BEGIN RSA PRIVATE" header, or XML with a
	 * <D> or <d> element. A public key accepts any "-----BEGIN RSA" header, which includes private
	 * PEM, or <RSAKeyValue> XML. Anything else throws error 122.
	 */
	private void validateKey( String blob, boolean privateKeyRequired )
	{
		boolean valid = false;
		
		StringEditor buf = new StringEditor();
		buf.setText(blob);
		buf.trim();
        
		if ( privateKeyRequired )
		{
			final String cp = "-----BEGIN RSA PRIVATE";
			final String xml = "<RSAKeyValue>";
			final String xmlPri = "<D>";
			final String xml2 = "<d>";
			valid = buf.startsWith( cp );
            
			if ( !valid && buf.startsWith( xml ) )
				valid = ( buf.indexOf( xmlPri ) > 0 || buf.indexOf( xml2 ) > 0 ); 
		}
		else
		{		
			final String pk8 = "-----BEGIN RSA";
			final String xml = "<RSAKeyValue>";
			valid = buf.startsWith(pk8) || buf.startsWith( xml );
		}
		
		if ( !valid )
			throw new ArchiveException( 122, "The specified key is invalid." );
	}
		
    private StringEditor m_publicExponent;
    private StringEditor m_modulus;
    private StringEditor m_primeP;
    private StringEditor m_primeQ;
    private StringEditor m_expDP;
    private StringEditor m_expDQ;
    private StringEditor m_crtCoeff;
    private StringEditor m_privateExponent;
	
    private StringEditor m_publicOut;
    private StringEditor m_privateOut;
	
	/**
	 * Set to 1024 by reset. A new value is applied the next time a field is read through a getter.
	 */
	private int m_blockSize;
	
	private int m_format;
	
	
};
