package LanveZa;

/**
 * This class is used to handle DNS records parsing and displaying them
 * in alternate (and more user-friendly) string representation.
 */
public class DnsRecord extends CloneableBase
{
	/**
	 * Lookup table indexed by the 8-bit DNS type code. A null slot means the type can't be named
	 * or described. isKnownType treats codes of 256 and above as unknown without indexing this
	 * table.
	 */
	private static RecordTypeInfo[] recordTypes = new RecordTypeInfo[256];
	
	/**
	 * -1 means no field is selected. setFieldIndex accepts only 0..getFieldCount()-1.
	 */
	private int fieldIndex = -1;
	private byte[] rawData = null;
	private int dataOffset = 0;
	private String name = "";
	private int ttl = 0;
	private int type = 0;
	private int rdataLength = 0;
	/**
	 * Holds the parsed text of one field only, and doubles as a parse cache. Empty means "not
	 * parsed yet", so it must be cleared whenever the selected field changes.
	 */
	private ByteQueue output = new ByteQueue();	
	
	/**
	 * Initializes static fields.
	 */
	static {
		for (int t = 0; t < 256; t++) {
			recordTypes[t] = null;
		}
		
		// IP4 address
		recordTypes[1] = new RecordTypeInfo("A", new String[] {"ADDRESS"});
		// IP6 address
		recordTypes[28] = new RecordTypeInfo("AAAA", new String[] {"ADDRESS"});
		// Canonical name for an alias
		recordTypes[5] = new RecordTypeInfo("CNAME", new String[] {"CNAME"});
		// Domain name pointer, mapping IP4 address to name
		recordTypes[12] = new RecordTypeInfo("PTR", new String[] {"PTRDNAME"});
		// Mail exchange
		recordTypes[15] = new RecordTypeInfo("MX", new String[] {"PREFERENCE", "EXCHANGE"});
		// Name server
		recordTypes[2] = new RecordTypeInfo("NS", new String[] {"DNAME"});
		// Start of a zone of authority
		recordTypes[6] = new RecordTypeInfo("SOA", new String[] {"MNAME", "RNAME", "SERIAL", 
			"REFRESH", "RETRY", "EXPIRE", "MINIMUM"});
		// Text strings
		recordTypes[16] = new RecordTypeInfo("TXT", new String[] {"TXT"});
		// Mailbox domain name
		recordTypes[7] = new RecordTypeInfo("MB", new String[] {"MADNAME"});
		// Mail destination
		recordTypes[3] = new RecordTypeInfo("MD", new String[] {"MADNAME"});
		// Mail forwarder
		recordTypes[4] = new RecordTypeInfo("MF", new String[] {"MADNAME"});
		// Mailbox or mail list information
		recordTypes[14] = new RecordTypeInfo("MINFO", new String[] {"RMAILBX", "EMAILBX"});	
		// Mail group member
		recordTypes[8] = new RecordTypeInfo("MG", new String[] {"MGMNAME"});
		// Mail rename domain name
		recordTypes[9] = new RecordTypeInfo("MR", new String[] {"NEWNAME"});
		// Null
		recordTypes[10] = new RecordTypeInfo("NULL", new String[] {});
		// Well known services
		recordTypes[11] = new RecordTypeInfo("WKS", new String[] {"ADDRESS", "PROTOCOL", "SERVICEMAP"});
		// Host information
		recordTypes[13] = new RecordTypeInfo("HINFO", new String[] {"CPU", "OS"});	
		// Responsible person
		recordTypes[17] = new RecordTypeInfo("RP", new String[] {"MBOXDNAME", "TXTDNAME"});	
		// AFS data base location
		recordTypes[18] = new RecordTypeInfo("AFSDB", new String[] {"SUBTYPE", "HOSTNAME"});
		// X.25 PSDN address
		recordTypes[19] = new RecordTypeInfo("X25", new String[] {"PSDNADDRESS"});			
		// ISDN address
		recordTypes[20] = new RecordTypeInfo("ISDN", new String[] {"ISDNADDRESS"});
		// Route through
		recordTypes[21] = new RecordTypeInfo("RT", new String[] {"PREFERENCE", "INTERMEDIATE"});		
		// DNS non terminal name redirect
		recordTypes[39] = new RecordTypeInfo("DNAME", new String[] {"DNAME"});
		// Server selection
		recordTypes[33] = new RecordTypeInfo("SRV", new String[] {"PRIORITY", 
			"WEIGHT", "PORT", "TARGET"});		
		// Naming authority pointer
		recordTypes[35] = new RecordTypeInfo("NAPTR", new String[] {"ORDER", 
			"PRIORITY", "FLAGS", "SERVICES", "REGEXP", "REPLACEMENT"});		
		// Certificate record
		recordTypes[37] = new RecordTypeInfo("CERT", new String[] {"TYPE", 
			"KEYTAG", "ALGORITHM", "CERTIFICATE"});		
		// IPv6 address with indirection
		recordTypes[38] = new RecordTypeInfo("A6", new String[] {"PREFIX_LEN", 
			"ADDRESS_SUFFIX", "PREFIX_NAME"});
	}
	
	/**
	 * Constructor.
	 */
	public DnsRecord() { }

	/**
	 * Constructor.
	 * @param rawData The source data.
	 * @param dataOffset The offset in the source data.
	 * @param rdataLength The length of the record data.
	 * @param name The name of the DNS record.
	 * @param ttl The TTL.
	 * @param type The DNS type.
	 */
	public DnsRecord(byte[] rawData, int dataOffset, int rdataLength,
			String name, int ttl, int type) 
	{
		this.rawData = rawData;
		this.dataOffset = dataOffset;
		this.name = name;
		this.ttl = ttl;
		this.type = type;
		this.rdataLength = rdataLength;
	}
	
	/**
	 * Returns the raw data portion of the DNS record.
	 * @return The raw data portion of the DNS record.
	 */
	public byte[] getRawData() throws DnsException {
		return rawData;
	}

	/**
	 * Returns the name of the DNS record.
	 * @return The name of the DNS record.
	 */
	public String getName() throws DnsException {
		return name;
	}

	/**
	 * Checks if the type of the DNS record is known.
	 * @return True if the type of the DNS record is known,
	 * false otherwise.
	 */
	private boolean isKnownType() {
		return type > 0 && type < 256 && recordTypes[type] != null;
	}
	
	/**
	 * Returns the number of fields that are defined for this DNS record.
	 * @return The number of fields that are defined for this DNS record.
	 */
	public int getFieldCount() throws DnsException {
		return isKnownType() ? recordTypes[type].fieldCount : 0;
	}
	
	/**
	 * Returns the current field index.
	 * @return The current field index.
	 */
	public int getFieldIndex() throws DnsException {
		return fieldIndex;
	}

	/**
	 * Sets the current field index.
	 * @param index The current field index.
	 */
	public void setFieldIndex(int index) throws DnsException {
		if (index >= 0 && index < getFieldCount()) {
			// Only a real change of index drops the cache. Re-selecting the same field keeps the
			// parsed text.
			if (fieldIndex != index) {
				fieldIndex = index;
				output.clear();
			}
		} else {
			throw new DnsException(221, "Field index out of range.");
		}
	}
	
	/**
	 * Returns the name of the current field.
	 * @return The name of the current field.
	 */
	public String getFieldName() throws DnsException {
		return isKnownType() ? recordTypes[type].fieldNames[fieldIndex] : "";
	}

	/**
	 * Returns the TTL of the DNS record.
	 * @return The TTL of the DNS record.
	 */
	public int getTtl() throws DnsException {
		return ttl;
	}

	/**
	 * Returns the DNS type of the DNS record.
	 * @return The DNS type of the DNS record.
	 */
	public int getType() throws DnsException {
		return type;
	}
	
	/**
	 * Returns the type name of the DNS record.
	 * @return The type name of the DNS record.
	 */
	public String getTypeName() throws DnsException {
		return isKnownType() ? recordTypes[type].name : "";
	}

	/**
	 * Returns the byte content of the current field.
	 * @return The byte content of the current field.
	 */
	public byte[] getCurrentFieldBytes() throws DnsException {
		return parseFieldsUpTo(fieldIndex);
	}
	
	/**
	 * Returns the byte content of the field with given name.
	 * @param fieldName The field name.
	 * @return The byte content of the field with given name.
	 */
	public byte[] getFieldBytes(String fieldName) throws DnsException {
		// Clearing before parsing stops the cached current field from being returned. Clearing
		// afterwards makes the next current-field read reparse instead of seeing this field.
		String[] fieldNames = recordTypes[type].fieldNames;
		for (int t = 0; t < fieldNames.length; t++) {
			if (fieldName.equalsIgnoreCase(fieldNames[t])) {
				output.clear();
				byte[] fieldBytes = parseFieldsUpTo(t);
				output.clear();
				return fieldBytes;
			}
		}
		throw new DnsException(221, "No such field exists for this record type.");
	}

	/**
	 * Parses the source data, up to the given field index. The parsed
	 * output is stored in a variable field <var>output</var>.
	 * @param lastFieldIndex The last desired field index to parse.
	 * The rest of the fields will be ignored. Thus it is possible to make this
	 * method faster if the parsing overhead of the rest (not needed) fields is avoided.
	 * @see #output
	 */
	public byte[] parseFieldsUpTo(int lastFieldIndex) throws DnsException {
		// Reparse only when the cache is empty. With several fields, each later field clears
		// output first, so after stopping at field n only field n's text remains.
		if (output.size() == 0) {
			// Each field starts where the previous one ended. A later field can only be reached by
			// parsing the earlier ones, which is why parsing runs "up to" an index.
			int dataPtr = dataOffset;
			switch (type) {
				case 1: // A
				{
					// Read the 4 octets.
					requireBytes(dataPtr, 4);
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff)));
					break;
				}
				case 2: // NS
				case 3: // MD
				case 4: // MF
				case 5: // CNAME
				case 7: // MB
				case 8: // MG
				case 9: // MR
				case 12: // PTR
				case 19: // X25
				case 20: // ISDN
				case 39: // DNAME
				{
					readDomainName(rawData, dataPtr, output);
					break;
				}
				case 6: // SOA
				{
					// Mname
					// Read the domain name (MNAME)
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 0) break;
					// Rname
					// Read the domain name (RNAME)
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 1) break;
					// Serial
					requireBytes(dataPtr, 4);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 4)));
					dataPtr += 4;
					if (lastFieldIndex == 2) break;
					// Refresh
					requireBytes(dataPtr, 4);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 4)));
					dataPtr += 4;
					if (lastFieldIndex == 3) break;
					// Retry
					requireBytes(dataPtr, 4);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 4)));
					dataPtr += 4;
					if (lastFieldIndex == 4) break;
					// Expire
					requireBytes(dataPtr, 4);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 4)));
					dataPtr += 4;
					if (lastFieldIndex == 5) break;
					// Minimum
					requireBytes(dataPtr, 4);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 4)));
					dataPtr += 4;
					break;
				}
				case 15: // MX
				case 18: // AFSDB
				case 21: // RT
				{
					// 16 bit number
					requireBytes(dataPtr, 2);
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 0) break;
					// A domain name
					readDomainName(rawData, dataPtr, output);
					break;
				}
				case 11: // WKS
				{
					// Four octet internet address
					requireBytes(dataPtr, 4);
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff)));
					if (lastFieldIndex == 0) break;
					// Read the protocol number
					requireBytes(dataPtr, 1);
					output.clear();
					output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff)));
					if (lastFieldIndex == 1) break;
					// A bit map of services
					output.clear();
					// In the WKS bitmap, bit 0x80 of the first byte is port 0 and each byte covers
					// 8 ports. A second byte of 0x40 yields port 9. Ports are joined with spaces.
					int bitMask = 0x80;
					int tcpOrUdpPortNum = 0;
					// Bounded by both the record length and the buffer end, whichever comes first.
					for (; dataPtr < dataOffset + rdataLength && dataPtr < rawData.length; dataPtr++) {
						for (int t = 0; t < 8; t++, tcpOrUdpPortNum++) {
							if ((rawData[dataPtr] & (bitMask >> t)) != 0) {
								if (output.size() > 0) output.appendByte((byte) ' ');
								output.append(Base64.toBytes("" + tcpOrUdpPortNum));
							}
						}
					}
					break;
				}
				case 16: // TXT
				{
					// Reads a single length-prefixed character-string. Both the length byte and
					// the bytes it announces are bounds-checked before copying.
					requireBytes(dataPtr, 1);
					requireBytes(dataPtr + 1, rawData[dataPtr] & 0xff);
					output.clear();
					output.append(Base64.copyRange(rawData, dataPtr + 1, rawData[dataPtr] & 0xff));
					dataPtr += (rawData[dataPtr] & 0xff) + 1;
					break;
				}
				case 14: // MINFO
				case 17: // RP
				{
					// Domain name
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 0) break;
					// 2nd domain name
					dataPtr = readDomainName(rawData, dataPtr, output);
					break;
				}
				case 13: // HINFO
				{
					// Read the first character string
					requireBytes(dataPtr, 1);
					requireBytes(dataPtr + 1, rawData[dataPtr] & 0xff);
					output.clear();
					output.append(Base64.copyRange(rawData, dataPtr + 1, rawData[dataPtr] & 0xff));
					dataPtr += (rawData[dataPtr] & 0xff) + 1;
					if (lastFieldIndex == 0) break;
					// Read the second character string
					requireBytes(dataPtr, 1);
					requireBytes(dataPtr + 1, rawData[dataPtr] & 0xff);
					output.clear();
					output.append(Base64.copyRange(rawData, dataPtr + 1, rawData[dataPtr] & 0xff));
					dataPtr += (rawData[dataPtr] & 0xff) + 1;
					break;
				}
				case 28: // AAAA
				{
					byte[] semicolon = Base64.toBytes(":");
					byte[] doublesemicolon = Base64.toBytes("::");
					String val = null;
					requireBytes(dataPtr, 16);
					int lim = dataPtr + 16;
					// Each pass consumes one 16-bit group. The dotted-quad branch consumes four
					// bytes, and the step then pushes dataPtr past lim, which ends the loop.
					for (; dataPtr < lim; dataPtr += 2) {
						// If only "::" has been written so far, write the last four bytes like an IPv4 address
						if (dataPtr == lim - 4 && output.size() == 2) {
							// Read the 4 octets.
							output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
							output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
							output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff))).appendByte((byte) '.');
							output.append(Base64.toBytes("" + (rawData[dataPtr++] & 0xff)));
						} else {
							 // Zero groups collapse into "::". A leading zero writes "::". A zero
							 // right after a "group:" adds one ':' to make "::". Zeros after "::"
							 // add nothing. For groups 2001,0db8,0,0,0,0,0,1 the result ends "::"
							 // plus the final group.
							 if (Base64.readInt(rawData, dataPtr, 2) == 0) {
							 	if (output.size() == 0) {
									output.append(doublesemicolon);
								} else if (output.lastIndexOf(doublesemicolon) != output.size() - 2) {
									if (output.lastIndexOf(semicolon) == output.size() - 1) {
										output.append(semicolon);
									} else {
										output.append(doublesemicolon);
									}
								}
							} else {
								val = Base64.toHex(Base64.readInt(rawData, dataPtr, 2));
								output.append(val);
								// The separator goes only between groups, never after the last
								// one.
								if (dataPtr < lim - 2) output.append(semicolon);
							}
						}
					}
					break;
				}
				case 33: // SRV
				{
					// Priority
					requireBytes(dataPtr, 2);
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 0) break;
					// Weight
					requireBytes(dataPtr, 2);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 1) break;
					// Port
					requireBytes(dataPtr, 2);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 2) break;
					// Target
					dataPtr = readDomainName(rawData, dataPtr, output);
					break;
				}
				case 35: // NAPTR
				{
					// Order
					requireBytes(dataPtr, 2);
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 0) break;
					// Preference
					requireBytes(dataPtr, 2);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 1) break;
					// Flags
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 2) break;
					// Services
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 3) break;
					// Expression
					dataPtr = readDomainName(rawData, dataPtr, output);
					if (lastFieldIndex == 4) break;
					// Domain name
					dataPtr = readDomainName(rawData, dataPtr, output);
					break;
				}
				case 37: // CERT
				{
					// Type
					requireBytes(dataPtr, 2);
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 0) break;
					// Key tag
					requireBytes(dataPtr, 2);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 2)));
					dataPtr += 2;
					if (lastFieldIndex == 1) break;
					// Algorithm
					requireBytes(dataPtr, 1);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readInt(rawData, dataPtr, 1)));
					dataPtr += 1;
					if (lastFieldIndex == 2) break;
					// Certificate
					requireBytes(dataPtr, rdataLength - 5);
					output.clear();
					output.append(rawData, dataPtr, dataPtr + rdataLength - 5);
					break;
				}
				case 38: // A6
				{
					// Prefix len
					requireBytes(dataPtr, 1);
					int prefixLen = Base64.readInt(rawData, dataPtr, 1);
					output.clear();
					output.append(Base64.toBytes("" + prefixLen));
					if (lastFieldIndex == 0) break;
					dataPtr++;
					// Read address suffix
					int suffixLen = Math.max(0, (128 - prefixLen + 7) / 8);
					requireBytes(dataPtr, suffixLen);
					output.clear();
					output.append(Base64.toBytes("" + Base64.readUnsigned(rawData, dataPtr, suffixLen)));
					if (lastFieldIndex == 1) break;
					// Read prefix name
					readDomainName(rawData, dataPtr + suffixLen, output);
					break;
				}
				default:
				{
					// Also reached for NULL (type 10), which is in the table but has no fields.
					throw new DnsException(223, "Unknown record type (can't parse fields).");
				}
			}
		}
		return output.toByteArray();
	}
	
	/**
	 * Returns the current field's text.
	 * @return The current field's text.
	 */
	public String getCurrentFieldText() throws DnsException {
		byte[] content = parseFieldsUpTo(fieldIndex);
		// The CERT certificate field is binary, so it is encoded before being turned into text.
		// Every other field is already text.
		if (type == 37 && fieldIndex == 3) {
			return Base64.toText(Base64.encode(8, content));
		}
		return Base64.toText(content);
	}
	
	/**
	 * Clears the output and reads a domain name from data at given offset
	 * into it. This function supports DNS message compression.
	 * @param data The data.
	 * @param ptr The offset of the domain name in the data.
	 * @param output The output.
	 * @return Returns the offset position where reading has been finished.
	 */
	private static int readDomainName(byte[] data, int ptr, ByteQueue output) {
		// Clearing first means a domain-name field replaces the previous field's text rather than
		// appending to it.
		output.clear();
		return readDomainNameFollowing(data, ptr, output, true);
	}

	/**
	 * Reads a domain name from data at given offset and appends
	 * the value to given ByteQueue. This function supports DNS message compression.
	 * @param data The data.
	 * @param ptr The offset of the domain name in the packet.
	 * @param output The output.
	 * @param followPointers Whether to go on reading the labels after the first one.
	 * @return Returns the offset position where reading has been finished.
	 */
	private static int readDomainNameFollowing(byte[] data, int ptr, ByteQueue output, 
			boolean followPointers) {
		// Reads a name that may use message compression. 'end' records the offset just past the
		// first pointer met. Once a pointer has been followed, that offset is the result, because
		// the name's own bytes in the record stop at the pointer.
		int end = -1;
		int limit = ptr;
		while (true) {
			// Sanity - check
			if (ptr >= data.length || ptr < 0) return end >= 0 ? end : data.length;
			if (data[ptr] == 0) {
				return end >= 0 ? end : ptr + 1;
			} else if ((data[ptr] & 0xc0) != 0) {
				// This is a pointer
				if (ptr + 1 >= data.length) return end >= 0 ? end : data.length;
				// The offset is 14 bits: the low 6 bits of the first byte times 256, plus the
				// second byte. For example, C0 0C gives 12. Any byte with either of the top two
				// bits set is handled as a pointer here.
				int target = 256 * (data[ptr] & 0x3f) + (data[ptr + 1] & 0xff);
				if (end < 0) end = ptr + 2;
				// A pointer refers to data preceding the labels read so far
				if (target >= limit) return end;
				// Each pointer must land strictly before the previous start ('limit'), so the
				// offsets keep falling and a pointer loop cannot run forever. For a name at 40
				// pointing to 12, a further pointer to 12 or higher stops reading.
				limit = target;
				ptr = target;
			} else {
				// The top two bits are clear and zero was handled above, so len is 1..63 and never
				// negative.
				int len = data[ptr];
				if (ptr + 1 + len > data.length) return end >= 0 ? end : data.length;
				if (output.size() > 0) output.appendByte((byte) '.');
				output.append(data, ptr + 1, ptr + 1 + len);
				// With followPointers false, only the first label is read.
				if (!followPointers) return end >= 0 ? end : ptr + 1 + len;
				ptr += 1 + len;
			}
		}
	}

	/**
	 * Ensures that the given number of bytes is available in the source data.
	 * @param offset The offset in the source data.
	 * @param count The number of bytes needed.
	 */
	private void requireBytes(int offset, int count) throws DnsException {
		// Written as offset > length - count rather than offset + count > length, so a huge count
		// cannot overflow the sum.
		if (offset < 0 || count < 0 || offset > rawData.length - count) {
			throw new DnsException(223, "Record data is too short (can't parse fields).");
		}
	}

	/**
	 * Clones this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
