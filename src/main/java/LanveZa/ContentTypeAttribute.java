/*
 * Encodes and decodes a SEQUENCE (tag 48) of an object identifier followed by a value tagged 160.
 * Only one identifier causes that value to be decoded.
 */
package LanveZa;

class ContentTypeAttribute extends Asn1Value {

  ObjectIdDecoder oid = new ObjectIdDecoder();
  TaggedObject content = new TaggedObject(160);

  public ContentTypeAttribute() {
    tag = 48;
  }

  @Override
  public void encode(ByteWriter out) throws DecodeException {
    // Both parts go into a separate writer first, so the outer tag can wrap their combined bytes.
    ByteWriter enc = new ByteWriter();
    oid.encode(enc);
    content.encode(enc);
    enc.setTag(tag);
    out.write(enc.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] bytes, int ndx) {
    ndx = oid.decode(bytes, ndx);

    // If the identifier did not decode, this returns the index reached without reading the tagged
    // value.
    if (!oid.decoded) {
      return ndx;
    }

    Object decoded = null;

    if (oid.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
      ndx = content.decode(bytes, ndx, new DefaultTag());
      if (!content.decoded) {
        return ndx;
      }
    } else {
      new DecodeException(224, "Unrecognized Content-Type object identifier " + oid.oid);
    }

    return finishDecode(bytes, ndx);
  }
}
