package LanveZa;

class OtherPrimeInfoSequence extends AbstractSequence {

  public OtherPrimeInfoSequence() {
    tag = 48;
  }

  @Override
  public void encode(DerWriter writer) throws EncodingException {
    DerWriter output = new DerWriter();

    for (int i1 = 0; i1 < elements.size(); i1++) {
      if (!(elements.get(i1) instanceof OtherPrimeInfo)) {
        throw new EncodingException(222, "Type validation error in OtherPrimeInfos.");
      }

      ((PrimeInfoEncoder)elements.get(i1)).encode(output);
    }

    output.writeTag(tag);
    writer.writeBytes(output.toBytes());
  }

  @Override
  protected Encodable createElement() {
    return new OtherPrimeInfo();
  }
}
