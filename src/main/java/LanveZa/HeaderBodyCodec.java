package LanveZa;

/**
 * A class that can both read and write a header-body pair
 */
class HeaderBodyCodec extends BaseSerializer
{
    HeaderCodec headerCodec = new HeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();
    
    public HeaderBodyCodec()
    {
        // Default is Sequence
        tag = 48;
    }
    
    @Override
    public void write(Asn1Input target) throws CodedException
    {
        Asn1Input buffer = new Asn1Input();
        headerCodec.write(buffer);
        bodyCodec.write(buffer);
        buffer.wrapAsSequence();
        
        target.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getFlags());
    }

    @Override
    public void read(Asn1Input source) throws CodedException
    {
        // Get the length
        Asn1Input buffer = source.readDefiniteLength();
        checkTag(buffer);
        
        // Process the contents
        headerCodec.read(buffer);
        bodyCodec.read(buffer);
        
        // End the definite-length
        buffer.endDefiniteLength();
    }
}
