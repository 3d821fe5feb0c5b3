package LanveZa;

/** AlgorithmIdentifier { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
class IdentifierSerializer extends BaseSerializer {
  ObjectId algorithm = new ObjectId();
  BaseSerializer parameters = new NullValue();

  public IdentifierSerializer() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    encodeFields(out, algorithm, parameters);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = open(in);
    algorithm.decode(buffer);
    parameters.present = buffer.readTag() != -1;
    if (parameters.present) parameters.decode(buffer);
    buffer.endDefiniteLength();
  }
}
