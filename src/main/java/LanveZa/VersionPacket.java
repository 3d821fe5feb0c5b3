/*
 * ASN.1 value with tag 2 that encodes itself by writing value under that tag.
 */
package LanveZa;

class VersionPacket extends Asn1Value
{
    public VersionPacket()
    {
        tag = 2;
    }
    
    @Override
    public void encode( ByteWriter output ) throws DecodeException
    {
        output.write( value, tag );
    }
}
