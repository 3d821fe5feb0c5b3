package LanveZa;

/** SubjectPublicKeyInfo { AlgorithmIdentifier { algorithm, parameters }, subjectPublicKey BIT STRING }. */
class PublicKeyInfo extends BaseSerializer {
  ObjectId algorithm = new ObjectId();
  BaseSerializer parameters = new BaseSerializer();
  /** BIT STRING contents: the unused-bits count, then the key's DER. */
  OctetString publicKey = new OctetString();

  public PublicKeyInfo() {
    tag = 48;
    publicKey.tag = 3;
  }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    Asn1Input alg = new Asn1Input();
    algorithm.encode(alg);
    if (parameters.present) parameters.encode(alg);
    Asn1Input buffer = new Asn1Input();
    appendWrapped(buffer, alg, 48);
    publicKey.encode(buffer);
    appendWrapped(out, buffer, tag);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = open(in);
    Asn1Input alg = buffer.readDefiniteLength();
    if (alg.getTag() != 48) throw new Asn1Exception(222, "AlgorithmIdentifier expected.");
    algorithm.decode(alg);
    parameters.present = alg.readTag() != -1;
    if (parameters.present) parameters.decode(alg);
    alg.endDefiniteLength();
    publicKey.decode(buffer);
    buffer.endDefiniteLength();
  }
}
