package LanveZa;

class TwoByteField extends Encodable
{

    public TwoByteField()
    {
        size = 2;
    }

    @Override
    public void encode(DerWriter writer)
        throws EncodingException
    {
        writer.writeField(value, size);
    }
}
