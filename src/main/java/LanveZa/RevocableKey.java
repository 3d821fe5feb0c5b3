/*
 * Holds a signature packet and its public key for revocation checks. init loads both into the
 * instance's own packet objects, and the getters read the signature packet, returning fixed values
 * instead when Armor.isExternal reports it. checkRevocation moves state from its initial 1 to 0, 2
 * or 4. clone rebuilds a new instance through init and copies the state.
 */
package LanveZa;

class RevocableKey extends KeyContainer implements Cloneable
{
	public RevocableKey()
	{
		state = 1;

		m_signaturePacket.reset();
		m_publicKey.reset();
	}

	void init(PublicKey2 pk, SignaturePacket sp)
	{
		// A null pk leaves m_publicKey as it was; sp must be non-null.
		if (pk != null) 
			m_publicKey.load(pk.getData(), pk.getDataLength());
		m_signaturePacket.load(sp.getData(), sp.getDataLength());

		state = 1;
	}
    
	public boolean isRevoked()
	{
        return ( m_signaturePacket.getType() == 32 );
    }
    
    public SignaturePacket getSignaturePacket()
	{
        return m_signaturePacket;
	}

    /**
       Gets the public key associated with this revocable key.
    */
    public PublicKey2 getPublicKey() 
	{
        return m_publicKey;
    }
    
    /**
       Gets the time the key was created.
    */
    public long getCreationTime()
	{
        // For an external packet the current time is returned on every call, so the value can
        // differ between calls.
        return ( Armor.isExternal( m_signaturePacket ) ? 
			ErrorMessages.currentTime() : m_signaturePacket.getCreationTime() );
    }

	/**
	 * Gets the version of the key.
	 */
	public int getVersion()
	{
		return ( Armor.isExternal( m_signaturePacket ) ?
			1 : m_signaturePacket.getVersion() );
	}

	/**
	 * Gets the algorithm of the key.
	 */
	public int getAlgorithm()
	{
		return ( Armor.isExternal( m_signaturePacket ) ?
			2 : m_signaturePacket.getAlgorithm() );
	}

	/**
	 * Gets the type of the key.
	 */
	public int getType()
	{
		return ( Armor.isExternal( m_signaturePacket ) ?
			31 : m_signaturePacket.getType() );
	}
    
   	/**
		Gets the fingerprint of the key.
	*/
    public String getFingerprint()
	{
        // The fingerprint and key id getters reuse member buffers and clear them first, so each
        // call overwrites the text built by the previous one.
        m_fingerprintBuf.clear();
        
        StringEditor tmp = new StringEditor();
        tmp.setBytes( m_signaturePacket.getFingerprintData() );
        ErrorMessages.formatBytes( tmp.getBytes(), tmp.length(), m_fingerprintBuf );

        return m_fingerprintBuf.getText();
    }

	/**
	 * Gets the current state.
	 */
	public int getState()
	{
		return state;
	}

	public void setState( int state )
	{
		this.state = state;
	}
 
	public String getKeyId()
	{
		m_idBuf.clear();
		
		// Formats exactly 8 bytes of the issuer key id.
		ErrorMessages.formatBytes( m_signaturePacket.getIssuerKeyId(), 8, m_idBuf );

		return m_idBuf.getText();
	}

	public int getSize()
	{
		return m_signaturePacket.getKeySize();
	}
    
	public void writeTo( StringEditor buf )
	{
		buf.append( m_signaturePacket.getData() );
	}

	public boolean isExpiredAt( long time )
	{
		return ( m_signaturePacket.getCreationTime() > time );
	}

	/**
	 * States 2 and 4 are final, so later calls return at once. When pk's key id matches the 8-byte
	 * issuer id, the signature must verify against pk and m_publicKey; otherwise ArchiveException
	 * 119 is thrown and state is unchanged. A verified match sets 2 and a mismatch sets 0, and
	 * state 0 can be checked again with another key. pk must be non-null unless the packet is
	 * external.
	 */
	public void checkRevocation( PublicKey2 pk)
	{
		if ( state == 2 || state == 4 )
			return;
		
		if ( Armor.isExternal( m_signaturePacket ) )
			state = 4;
		else
		{
			StringEditor buf = new StringEditor();

			pk.writeKeyId( buf );
			
			if ( buf.matches( m_signaturePacket.getIssuerKeyId(), 8 ) )
			{
				if ( !m_signaturePacket.verify( pk, m_publicKey ) )
					throw new ArchiveException( 119, 
						"Revocation signature is not valid!" );

				state = 2;
			} 
			else 
				state = 0;
		}		
	}

	public int getReasonCode()
	{
		org.bouncycastle.bcpg.sig.RevocationReason r = m_signaturePacket.getSubpackets().getRevocationReason();
		// Returns 0 when the packet has no revocation reason subpacket.
		return r == null ? 0 : r.getRevocationReason();
	}

	public void writeReason( StringEditor buf )
	{
		org.bouncycastle.bcpg.sig.RevocationReason r = m_signaturePacket.getSubpackets().getRevocationReason();
		// Appends nothing when no reason subpacket exists.
		if ( r != null )
			buf.append( r.getRevocationDescription() );
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Goes through a new instance and init instead of super.clone, so the copy gets its own
		// packet objects and its own formatting buffers.
		RevocableKey key = new RevocableKey();
		key.init( m_publicKey, m_signaturePacket );
		key.setState( state );

		return key;
	}

	// 1 initially; checkRevocation sets 0, 2 or 4
	private int state;
	private PublicKey2 m_publicKey = new PublicKey2();
	private SignaturePacket m_signaturePacket = new SignaturePacket();

	private StringEditor m_fingerprintBuf = new StringEditor();
	private StringEditor m_idBuf = new StringEditor();
}
