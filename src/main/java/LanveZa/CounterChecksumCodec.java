package LanveZa;

/**
 * A class that can both read and write a combined counter and checksum.
 */
class CounterChecksumCodec extends BaseSerializer
{
    CounterEncoder counterCodec = new CounterEncoder();
    ChecksumEncoder checksumCodec = new ChecksumEncoder();
    
    public CounterChecksumCodec()
    {
        // Default is Sequence
        tag = 48;
    }
    
    @Override
    public void write(Asn1Input target) throws CodedException
    {
        Asn1Input buffer = new Asn1Input();
        counterCodec.write(buffer);
        checksumCodec.write(buffer);
        buffer.wrapWithTag(tag);
        
        target.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getFlags());
    }

    @Override
    public void read(Asn1Input source) throws CodedException
    {
        // Get the length
        Asn1Input buffer = source.readDefiniteLength();
        checkTag(buffer);
        
        // Process the contents
        counterCodec.read(buffer);
        checksumCodec.read(buffer);
        
        // End the definite-length
        buffer.endDefiniteLength();
    }
}
