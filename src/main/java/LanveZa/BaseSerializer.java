package LanveZa;

import java.util.Arrays;

/** Base of the DER fields; on its own it is an ANY element kept as its raw encoding. */
class BaseSerializer {
  int tag;
  boolean present = true;
  byte[] raw;

  public void encode(Asn1Input out) throws Asn1Exception {
    if (raw == null) throw new Asn1Exception(225, "No value to encode.");
    out.append(raw, 0, raw.length, raw[0] & 0xff);
  }

  public void decode(Asn1Input in) throws Asn1Exception {
    int from = in.pos;
    in.skip();
    tag = in.getTag();
    raw = Arrays.copyOfRange(in.buf, from, in.pos);
  }

  /** Checks that the element just read carries this field's tag. */
  public void checkTag(Asn1Input in) throws Asn1Exception {
    if (in.getTag() != tag) throw new Asn1Exception(222, "Unexpected ASN.1 tag " + in.getTag() + ", expected " + tag + ".");
  }

  public byte[] encode() throws Asn1Exception {
    Asn1Input out = new Asn1Input();
    encode(out);
    return Arrays.copyOfRange(out.getBytes(), out.getOffset(), out.getOffset() + out.getLength());
  }

  public void decode(byte[] data) throws Asn1Exception {
    decode(new Asn1Input(data));
  }

  /** The raw DER of an ANY element. */
  public byte[] getValue() { return raw; }
}
