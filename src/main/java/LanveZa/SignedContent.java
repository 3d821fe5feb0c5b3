package LanveZa;

/** DigestInfo { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }: the block RSA-signed in PKCS#7. */
class SignedContent extends BaseSerializer {
  IdentifierSerializer digestAlgorithm = new IdentifierSerializer();
  OctetString content = new OctetString();

  public SignedContent() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    Asn1Input buffer = new Asn1Input();
    digestAlgorithm.encode(buffer);
    content.encode(buffer);
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    digestAlgorithm.decode(buffer);
    content.decode(buffer);
    buffer.endDefiniteLength();
  }
}
