/*
 * Wraps a byte payload as a field with tag 12. It encodes the payload with that tag, and decoding
 * reads the bytes before checking the tag.
 */
package LanveZa;

class BinaryField extends BaseSerializer {
    byte[] payload = new byte[0];

    public BinaryField() {
        tag = 12;
    }

    public BinaryField(byte[] payload) {
        tag = 12;
        this.payload = payload;
    }

    @Override
    public void encode(Asn1Input input) throws Asn1Exception {
        input.writeBytes(payload, tag);
    }

    @Override
    public void decode(Asn1Input output) throws Asn1Exception {
        // payload has already been replaced by the time checkTag runs.
        this.payload = output.readBytes();

        checkTag(output);
    }
}
