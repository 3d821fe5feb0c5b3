/*
 * Encodes an ASN.1 sequence (tag 48, the DER SEQUENCE tag) whose children must all be DefaultTag
 * values. The children are encoded into a scratch ByteWriter, which is tagged and written out as
 * one unit, and parsing creates DefaultTag children.
 */
package LanveZa;

class OtherPrimeInfoSequence extends ChainedParser {

  public OtherPrimeInfoSequence() {
    tag = 48;
  }

  @Override
  public void encode(ByteWriter writer) throws EncodingException {
    ByteWriter output = new ByteWriter();

    for (int i1 = 0; i1 < children.size(); i1++) {
      if (!(children.get(i1) instanceof DefaultTag)) {
        throw new EncodingException(222, "Type validation error in OtherPrimeInfos.");
      }

      ((DefaultTag)children.get(i1)).encode(output);
    }

    output.setTag(tag);
    writer.write(output.toByteArray());
  }

  @Override
  protected Asn1Value createChild() {
    return new DefaultTag();
  }
}
