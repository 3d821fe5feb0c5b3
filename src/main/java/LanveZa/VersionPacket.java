package LanveZa;

class VersionPacket extends Asn1Type
{
    public VersionPacket()
    {
        tag = 2;
    }
    
    @Override
    public void encode( Asn1Output output ) throws DecodeException
    {
        output.write( value, tag );
    }
}
