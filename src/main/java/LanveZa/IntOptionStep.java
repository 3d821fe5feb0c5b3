/*
 * An Asn1Value with tag 3 that encodes by passing its value and tag to the writer.
 */
package LanveZa;

class IntOptionStep extends Asn1Value {
    public IntOptionStep() {
        tag = 3;
    }

    @Override
    public void encode(ByteWriter writer) throws ArchiveException {
        writer.write(value, tag);
    }
}
