/*
 * Encodes an ASN.1 node whose children must all be SequenceCodec values, concatenating their
 * encodings under its own tag.
 */
package LanveZa;

class RelativeDistinguishedName extends ChainedParser {
    public RelativeDistinguishedName() {
        // 49 is 0x31, the DER identifier for a constructed SET.
        this.tag = 49;
    }

    @Override
    public void encode(ByteWriter out) throws ProtocolException {
        ByteWriter content = new ByteWriter();

        for(int i = 0; i < this.children.size(); ++i) {
            // Any other child type aborts with error 222 before anything reaches out, because
            // children are encoded into a separate buffer first.
            if (!(this.children.get(i) instanceof SequenceCodec)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }

            ((SequenceCodec)this.children.get(i)).encode(content);
        }

        content.setTag(this.tag);
        out.write(content.toByteArray());
    }

    @Override
    protected Asn1Value createChild() {
        return new SequenceCodec();
    }
}
