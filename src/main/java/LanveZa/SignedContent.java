package LanveZa;

/** DigestInfo { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }: the block RSA-signed in PKCS#7. */
class SignedContent extends BaseSerializer {
  IdentifierSerializer digestAlgorithm = new IdentifierSerializer();
  OctetString content = new OctetString();

  public SignedContent() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    encodeFields(out, digestAlgorithm, content);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    decodeFields(in, digestAlgorithm, content);
  }
}
