package LanveZa;

/**
 * A class that can both read and write a combined counter and checksum.
 */
class CounterChecksumCodec extends BaseSerializer
{
    CounterEncoder counterCodec = new CounterEncoder();
    OctetString checksumCodec = new OctetString();
    
    /**
     * Tag 48 (0x30) is the ASN.1 constructed SEQUENCE tag.
     */
    public CounterChecksumCodec()
    {
        // Default is Sequence
        tag = 48;
    }
    
    @Override
    public void encode(Asn1Input target) throws CodedException
    {
        // The children are encoded into a separate buffer first, so their total length is known
        // before the tag and length are written.
        Asn1Input buffer = new Asn1Input();
        counterCodec.encode(buffer);
        checksumCodec.encode(buffer);
        buffer.wrapWithTag(tag);
        
        target.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
    }

    @Override
    public void decode(Asn1Input source) throws CodedException
    {
        // Get the length
        Asn1Input buffer = source.readDefiniteLength();
        checkTag(buffer);
        
        // Process the contents
        counterCodec.decode(buffer);
        checksumCodec.decode(buffer);
        
        // End the definite-length
        buffer.endDefiniteLength();
    }
}
