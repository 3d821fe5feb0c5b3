package LanveZa;

import java.util.Arrays;
import java.util.List;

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

  /** Wraps what buffer holds in tag and appends it to out. */
  static void appendWrapped(Asn1Input out, Asn1Input buffer, int tag) {
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), tag);
  }

  /** Writes this element as the given fields (those present), in order, wrapped in its tag. */
  void encodeFields(Asn1Input out, BaseSerializer... fields) throws Asn1Exception {
    Asn1Input buffer = new Asn1Input();
    for (BaseSerializer f : fields) if (f.present) f.encode(buffer);
    appendWrapped(out, buffer, tag);
  }

  /** Opens this element's contents, checking its tag. */
  Asn1Input open(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    return buffer;
  }

  /** Reads this element as the given fields, in order. */
  void decodeFields(Asn1Input in, BaseSerializer... fields) throws Asn1Exception {
    Asn1Input buffer = open(in);
    for (BaseSerializer f : fields) f.decode(buffer);
    buffer.endDefiniteLength();
  }

  /** Reads the elements left in buffer into list, each kept raw. */
  static void readRaw(Asn1Input buffer, List<BaseSerializer> list) throws Asn1Exception {
    list.clear();
    while (buffer.readTag() != -1) {
      BaseSerializer f = new BaseSerializer();
      f.decode(buffer);
      list.add(f);
    }
  }

  /** The raw DER of an ANY element. */
  public byte[] getValue() { return raw; }
}
