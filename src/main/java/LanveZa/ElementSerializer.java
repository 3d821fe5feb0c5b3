package LanveZa;

class ElementSerializer
        extends BaseSerializer
{
    NameField nameWriter = new NameField();
    ValueField valueWriter = new ValueField();
    OptionalField optionalWriter = new OptionalField();

    public ElementSerializer()
    {
        l = 48;
    }

    @Override
    public void a(Asn1Input anOutputBuf)
            throws Asn1Exception
    {
        Asn1Input outbuf = new Asn1Input();

        nameWriter.a(outbuf);
        valueWriter.a(outbuf);

        if(optionalWriter.b()) {
            optionalWriter.a(outbuf);
        }

        outbuf.l(l);
        anOutputBuf.a(outbuf.J(), outbuf.G(), outbuf.H(), outbuf.I());
    }

    @Override
    public void b(Asn1Input anInputBuf)
            throws Asn1Exception
    {
        Asn1Input outbuf = anInputBuf.o();

        d(outbuf);

        nameWriter.b(outbuf);
        valueWriter.b(outbuf);

        if (outbuf.x() == 2) {
            optionalWriter.b(true);

            optionalWriter.b(outbuf);
        } else {
            optionalWriter.b(false);
        }

        outbuf.p();
    }
}
