/*
 * Represents an ASN.1 OBJECT IDENTIFIER. decode turns the base-128 content octets in data into a
 * dotted string stored in oid, and encode hands that string and the tag to the ByteWriter. Each
 * subidentifier continues while an octet's high bit is set. The first subidentifier is split by 40
 * into the two leading arcs.
 */
package LanveZa;

class ObjectIdDecoder extends Asn1Value 
{
	String oid;

	ObjectIdDecoder()
	{
		tag = 6; // OBJECT IDENTIFIER
	}

	@Override public void encode(ByteWriter output) throws ProtocolException 
	{
		output.write(oid, tag);
	}

	@Override protected void decode()
	{
		oid = formatOid(decodeSubIds());
	}

	private int[] decodeSubIds() throws ProtocolException 
	{
		int MaxObjID = 255; 
		int iSubIdCount = 0; // number of octets consumed
		int iRetCount = 1;
		// Slot 0 is kept free so the first combined subidentifier lands in slot 1 and can later be
		// split into slots 0 and 1.
		int[] subIds = new int[MaxObjID];

		// An OID needs at least one subidentifier, so empty content is rejected.
		if( contentLength == 0 ) throw new ProtocolException( 446, "Error decoding.");

		int idx = 0; // octet index 

		while( iSubIdCount < contentLength) 
		{
			int res = 0;
			int ltr;

			while (true) 
			{
				ltr = data[idx++] & 0x00FF; // data is a byte array 

				// If any of the top 7 bits are set, the next shift by 7 would push them out of the
				// 32-bit int, so the value is rejected instead.
				if ((res & 0xFE000000) != 0) 
				{
					throw new ProtocolException( 446, "Error decoding: subidentifier too loong.");
				}
				
				// Example: octets 0x86 then 0x48 give (6 << 7) + 0x48 = 768 + 72 = 840.
				res = (res << 7) + (ltr&0x7F);
				
				iSubIdCount++;
				if( (ltr & 0x80) == 0) break;
			}

			// Slots 1 through 254 are usable, so at most 254 subidentifiers are accepted.
			if ( iRetCount == MaxObjID) 
			{ 
				throw new ProtocolException( 446, "Error decoding: MaxObjID value (255) has been reached.");
			}
			
			subIds[iRetCount++] = res;
		}

		int[] ret = new int[iRetCount];
		
		System.arraycopy( subIds, 0, ret, 0, iRetCount );
		
		// Example: a first value of 42 gives 42 / 40 = 1 and 42 % 40 = 2, so the OID starts "1.2".
		int firstval = ret[1];

		ret[0] = firstval / 40;
		ret[1] = firstval % 40;

		return ret;
	}

	private static String formatOid(int[] subIds) 
	{
		StringBuffer oid = new StringBuffer();
		
		int len = subIds.length;
		
		for(int i = 0; i < len; i++) 
		{
			// A value that used bit 31 is stored as a negative int; the mask prints it as
			// unsigned.
			oid.append(0xFFFFFFFFL & subIds[i]);
			if (i < len -1) oid.append('.');
		}
		
		return oid.toString();
	}
}
