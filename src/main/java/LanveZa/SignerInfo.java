package LanveZa;

class StreamCodec
        extends Asn1Type
{
    PrologueCodec prologue = new PrologueCodec();
    BodyCodec body = new BodyCodec();
    SignatureCodec signature = new SignatureCodec();
    Segment160Codec segment160 = new Segment160Codec();
    LegacyRrbAdapter trailer = new LegacyRrbAdapter();
    EpilogueCodec epilogue = new EpilogueCodec();
    Segment161Codec segment161 = new Segment161Codec();

    private boolean segment160Detected = false;
    private boolean segment161Detected = false;

    public StreamCodec()
    {
        g = 48;

        // Segment160 and Segment161 are optional, set as not present by default.
        segment160.b(false);
        segment161.b(false);

        segment160.g = 160;
        segment161.g = 161;
    }

    @Override
    public void a(Asn1Output inBytes)
            throws DecodeException
    {
        Asn1Output outbuf = new Asn1Output();

        prologue.a(outbuf);
        body.a(outbuf);
        signature.a(outbuf);

        if(segment160.b()) {
            segment160.a(160);
            segment160.a(outbuf);
        }

        trailer.a(outbuf);
        epilogue.a(outbuf);

        if(segment161.b()) {
            segment161.a(161);
            segment161.a(outbuf);
        }

        outbuf.e(g);
        inBytes.a(outbuf.v());
    }


    @Override
    protected int a(byte[] sh1Bytes, int i)
    {
        int index = prologue.b(sh1Bytes, i);
        if (!prologue.p) {
            return index;
        }
        index = body.b(sh1Bytes, index);
        if (!body.p) {
            return index;
        }
        index = signature.b(sh1Bytes, index);
        if (!signature.p)  {
            return index;
        }

        if(!segment160Detected) {
            if(index >= sh1Bytes.length) {
                return index;
            }
            detectSegment160(sh1Bytes, index);
        }

        if(segment160.b()) {
            index = segment160.b(sh1Bytes, index);
        }

        index = trailer.b(sh1Bytes, index);
        if (!trailer.p) {
            return index;
        }

        index = epilogue.b(sh1Bytes, index);
        if (!epilogue.p) {
            return index;
        }

        if(index < sh1Bytes.length) {
            if(!segment161Detected) {
                detectSegment161(sh1Bytes, index);
            }

            if(segment161.b()) {
                index = segment161.b(sh1Bytes, index);
            }
        }

        return e(sh1Bytes, index);
    }


    protected void detectSegment160(byte[] sh1Bytes, int i)
    {
        int nextId = d(sh1Bytes, i);
        if( nextId == 160 ) {
            segment160.b(true);
        } else {
            segment160.b(false);
        }
        segment160Detected = true;
    }

    protected void detectSegment161(byte[] sh1Bytes, int i)
    {
        int nextId = d(sh1Bytes, i);
        if( nextId == 161 ) {
            segment161.b(true);
        } else {
            segment161.b(false);
        }
        segment161Detected = true;
    }
}
