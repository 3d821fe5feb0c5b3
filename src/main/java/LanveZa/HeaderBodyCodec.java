package LanveZa;

/**
 * A class that can both read and write a header-body pair
 */
class HeaderBodyCodec extends BaseSerializer
{
    ObjectId headerCodec = new ObjectId();
    BodyCodec bodyCodec = new BodyCodec();
    
    /**
     * Tag 48 (0x30) is the ASN.1 constructed SEQUENCE tag.
     */
    public HeaderBodyCodec()
    {
        // Default is Sequence
        tag = 48;
    }
    
    @Override
    public void encode(Asn1Input target) throws CodedException
    {
        // The children are encoded into a separate buffer so that the length is known before
        // wrapping.
        Asn1Input buffer = new Asn1Input();
        headerCodec.encode(buffer);
        bodyCodec.encode(buffer);
        buffer.wrapWithTag(48);
        
        target.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
    }

    @Override
    public void decode(Asn1Input source) throws CodedException
    {
        // Get the length
        Asn1Input buffer = source.readDefiniteLength();
        checkTag(buffer);
        
        // Process the contents
        headerCodec.decode(buffer);
        bodyCodec.decode(buffer);
        
        // End the definite-length
        buffer.endDefiniteLength();
    }
}
