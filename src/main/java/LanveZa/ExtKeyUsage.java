/*
 * Encodes tag 48 over children that must all be KeyPurposeId. Each child is written into a buffer,
 * which is then tagged and copied out. createChild makes each new child a KeyPurposeId.
 */
package LanveZa;

class ExtKeyUsage extends ChainedParser {
    public ExtKeyUsage() {
        tag = 48;
    }

    @Override
    public void encode(ByteWriter out) throws AppException {
    	ByteWriter encoded = new ByteWriter();

        for (int i = 0; i < children.size(); ++i) {
            // A child of the wrong type throws error 222 after earlier children reached the buffer
            // but before anything is written to out.
            if (!(children.get(i) instanceof KeyPurposeId)) {
                throw new AppException(222, "Type validation error in ExtKeyUsage.");
            }

            ((KeyPurposeId) children.get(i)).encode(encoded);
        }

        encoded.setTag(tag);
        out.write(encoded.toByteArray());
    }

    @Override
    protected Asn1Value createChild() {
        return new KeyPurposeId();
    }
}
