package LanveZa;

class RelativeDistinguishedName extends Asn1Collection {
    public RelativeDistinguishedName() {
        this.tag = 49;
    }

    @Override
    public void encode(DerWriter out) throws ProtocolException {
        DerWriter content = new DerWriter();

        for(int i = 0; i < this.elements.size(); ++i) {
            if (!(this.elements.get(i) instanceof RdnAttribute)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }

            ((RdnAttribute)this.elements.get(i)).encode(content);
        }

        content.wrapWithTag(this.tag);
        out.writeEncoded(content.toByteArray());
    }

    @Override
    protected BaseCodec createElement() {
        return new RdnAttribute();
    }
}
