package LanveZa;

/** AlgorithmIdentifier { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
class IdentifierSerializer extends BaseSerializer {
  ObjectId algorithm = new ObjectId();
  BaseSerializer parameters = new NullValue();

  public IdentifierSerializer() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    Asn1Input buffer = new Asn1Input();
    algorithm.encode(buffer);
    if (parameters.present) parameters.encode(buffer);
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    algorithm.decode(buffer);
    parameters.present = buffer.readTag() != -1;
    if (parameters.present) parameters.decode(buffer);
    buffer.endDefiniteLength();
  }
}
