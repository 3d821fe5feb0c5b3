package LanveZa;

/** PKCS#7 ContentInfo { contentType, content [0] EXPLICIT ANY OPTIONAL }; SignedData content is decoded as such. */
class ContentInfo extends BaseSerializer {
  static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
  ObjectId contentType = new ObjectId();
  Content content = new Content();

  public ContentInfo() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    encodeFields(out, contentType, content);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = open(in);
    contentType.decode(buffer);
    content.decode(buffer, contentType.value);
    buffer.endDefiniteLength();
  }

  /** A [0] EXPLICIT field: wrapped in [0] unless setConstructed(false), then its value is written bare; no value, nothing. */
  static class Content extends BaseSerializer {
    BaseSerializer value;
    boolean constructed = true;

    public void setConstructed(boolean constructed) { this.constructed = constructed; }

    @Override
    public void encode(Asn1Input out) throws Asn1Exception {
      if (value == null) return;
      if (!constructed) { value.encode(out); return; }
      Asn1Input buffer = new Asn1Input();
      value.encode(buffer);
      appendWrapped(out, buffer, 0xA0);
    }

    void decode(Asn1Input in, String contentType) throws Asn1Exception {
      value = null;
      if (in.readTag() == -1) return;
      constructed = in.readTag() == 0xA0;
      Asn1Input src = constructed ? in.readDefiniteLength() : in;
      value = SIGNED_DATA.equals(contentType) ? new SignedData() : new BaseSerializer();
      value.decode(src);
      if (constructed) src.endDefiniteLength();
    }
  }
}
