/*
 * Encodes its value as a field of two bytes, the size set in the constructor.
 */
package LanveZa;

class TwoByteField extends Asn1Value
{

    public TwoByteField()
    {
        size = 2;
    }

    @Override
    public void encode(ByteWriter writer)
        throws EncodingException
    {
        writer.writeField(value, size);
    }
}
