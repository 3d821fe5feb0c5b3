/*
 * Writes and reads one tagged value built from a name field, a value field and an optional counter
 * field. On encode the fields go into a scratch buffer that is then wrapped with this value's tag;
 * on decode the same order is read back, and the optional field's presence is set from the next
 * tag.
 */
package LanveZa;

class ElementSerializer
        extends BaseSerializer
{
    BinaryField nameWriter = new BinaryField();
    OctetString valueWriter = new OctetString();
    CounterEncoder optionalWriter = new CounterEncoder();

    public ElementSerializer()
    {
        tag = 48;
    }

    @Override
    public void encode(Asn1Input anOutputBuf)
            throws Asn1Exception
    {
        // The children are written into their own buffer first, so that their whole content can be
        // wrapped with this value's tag before it is appended to the caller's buffer.
        Asn1Input outbuf = new Asn1Input();

        nameWriter.encode(outbuf);
        valueWriter.encode(outbuf);

        if(optionalWriter.present) {
            optionalWriter.encode(outbuf);
        }

        outbuf.wrapWithTag(tag);
        anOutputBuf.append(outbuf.getBytes(), outbuf.getOffset(), outbuf.getLength(), outbuf.getTag());
    }

    @Override
    public void decode(Asn1Input anInputBuf)
            throws Asn1Exception
    {
        Asn1Input outbuf = anInputBuf.readDefiniteLength();

        checkTag(outbuf);

        nameWriter.decode(outbuf);
        valueWriter.decode(outbuf);

        // The counter is treated as present only when the next tag read is 2. Otherwise present is
        // cleared, so a later encode of this same instance leaves it out.
        if (outbuf.readTag() == 2) {
            optionalWriter.present = true;

            optionalWriter.decode(outbuf);
        } else {
            optionalWriter.present = false;
        }

        outbuf.endDefiniteLength();
    }
}
