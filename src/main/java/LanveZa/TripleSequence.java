package LanveZa;

class TripleSequence extends BaseSerializer {

    CounterEncoder first = new CounterEncoder();
    IdentifierSerializer second = new IdentifierSerializer();
    OctetString third = new OctetString();

    public TripleSequence(){
        this.tag = 0x30;
    }

    @Override
    public void encode(Asn1Input output) throws Asn1Exception {
        Asn1Input temp = new Asn1Input();
        first.encode(temp);
        second.encode(temp);
        third.encode(temp);
        temp.wrapWithTag(this.tag);
        output.append(temp.getBytes(), temp.getOffset(), temp.getLength(), temp.getTag());
    }

    @Override
    public void decode(Asn1Input input) throws Asn1Exception {
        Asn1Input asn1Temp = input.readDefiniteLength();
        this.checkTag(asn1Temp);
        first.decode(asn1Temp);
        second.decode(asn1Temp);
        third.decode(asn1Temp);
        asn1Temp.endDefiniteLength();
    }
}
