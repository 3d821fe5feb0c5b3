package LanveZa;

/** An explicitly tagged value ([n] { inner }). */
class TaggedObject extends Asn1Value {
  Asn1Value inner;

  TaggedObject(int tag) { this.tag = tag; }

  public int decode(byte[] b, int p, Asn1Value inner) {
    if (headerLength == 0) this.inner = inner;
    return decode(b, p);
  }

  @Override
  protected int decodeContent(byte[] b, int p) {
    p = inner.decode(b, p);
    if (!inner.decoded) return p;
    return finishDecode(b, p);
  }

  @Override
  public void encode(ByteWriter out) {
    ByteWriter w = new ByteWriter();
    inner.encode(w);
    w.setTag(tag);
    out.write(w.toByteArray());
  }
}
