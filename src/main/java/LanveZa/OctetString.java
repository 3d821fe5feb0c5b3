package LanveZa;

/** OCTET STRING (or another primitive element kept as its content bytes). */
class OctetString extends BaseSerializer {
  byte[] value = new byte[0];

  public OctetString() { tag = 4; }

  public OctetString(byte[] value) { this(); this.value = value; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception { out.writeBytes(value, tag); }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    value = in.readBytes();
    checkTag(in);
  }
}
