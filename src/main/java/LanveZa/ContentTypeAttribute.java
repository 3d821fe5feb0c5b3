package LanveZa;

class ContentTypeAttribute extends Asn1Type {

  Oid oid = new Oid();
  TaggedObject content = new TaggedObject(160);

  public ContentTypeAttribute() {
    tag = 48;
  }

  @Override
  public void encode(Asn1Output out) throws DecodeException {
    Asn1Output enc = new Asn1Output();
    oid.encode(enc);
    content.encode(enc);
    enc.wrapWithTag(tag);
    out.write(enc.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] bytes, int ndx) {
    ndx = oid.decode(bytes, ndx);

    if (!oid.ok) {
      return ndx;
    }

    Object decoded = null;

    if (oid.identifier.equals("1.3.6.1.4.1.311.20.2.3")) {
      ndx = content.decode(bytes, ndx, new ContentInfo());
      if (!content.ok) {
        return ndx;
      }
    } else {
      new DecodeException(224, "Unrecognized Content-Type object identifier " + oid.identifier);
    }

    return decodeRemainder(bytes, ndx);
  }
}
