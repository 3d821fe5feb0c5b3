package LanveZa;

import java.util.Arrays;

/**
 * A BER/DER value parsed incrementally from a byte array: decode(data, offset) returns the offset reached and
 * sets decoded once the value is whole; called again with more data it goes on from there.
 */
class Asn1Value {
  int tag = -1; // -1: any tag
  byte[] data;
  int value;
  int size; // > 0: a raw field of that many bytes, no header
  boolean present = true;
  boolean decoded;
  boolean indefiniteLength;
  int headerLength;
  int contentLength;
  int contentOffset;

  public void prepare(boolean reset) {
    if (reset) { decoded = false; headerLength = 0; contentLength = 0; indefiniteLength = false; data = null; }
  }

  public boolean isPresent() { return present; }

  public void setPresent(boolean present) { this.present = present; }

  public void setTag(int tag) { this.tag = tag; }

  static int byteAt(byte[] data, int p) { return data[p] & 0xff; }

  static int peekTag(byte[] data, int p) { return byteAt(data, p); }

  public int decode(byte[] b, int p) {
    if (decoded) return p;
    if (size > 0) {
      if (p + size > b.length) return p;
      data = Arrays.copyOfRange(b, p, p + size);
      finish();
      decoded = true;
      return p + size;
    }
    if (headerLength == 0) {
      if (p + 2 > b.length) return p;
      int t = byteAt(b, p), q = p + 1, n = byteAt(b, q++);
      if (tag != -1 && t != tag)
        throw new Asn1Exception(446, "Error decoding: tag " + t + " found, " + tag + " expected.");
      int len = n;
      if (n == 0x80) {
        len = 0;
      } else if (n > 0x80) {
        if (n > 0x84) throw new Asn1Exception(446, "Error decoding: length of " + (n & 0x7f) + " bytes.");
        if (q + (n & 0x7f) > b.length) return p;
        len = 0;
        for (int i = 0; i < (n & 0x7f); i++) len = (len << 8) | byteAt(b, q++);
        if (len < 0) throw new Asn1Exception(446, "Error decoding: bad length.");
      }
      tag = t;
      indefiniteLength = n == 0x80;
      headerLength = q - p;
      contentLength = len;
      contentOffset = q;
      p = q;
    }
    if ((tag & 0x20) != 0) return decodeContent(b, p);
    if (indefiniteLength) throw new Asn1Exception(446, "Error decoding: indefinite length of a primitive value.");
    return finishDecode(b, contentOffset);
  }

  /** Decodes the content of a constructed value from p; by default it is kept whole in data. */
  protected int decodeContent(byte[] b, int p) {
    while (indefiniteLength && p + 1 < b.length && (b[p] != 0 || b[p + 1] != 0)) {
      Asn1Value child = new Asn1Value();
      int start = p;
      p = child.decode(b, p);
      if (!child.decoded) return start;
    }
    return finishDecode(b, p);
  }

  /** Ends the content at p (definite: its declared end; indefinite: the end-of-contents octets). */
  protected int finishDecode(byte[] b, int p) {
    int end;
    if (indefiniteLength) {
      if (p + 2 > b.length) return p;
      if (b[p] != 0 || b[p + 1] != 0) throw new Asn1Exception(446, "Error decoding: end of contents expected.");
      end = p;
      contentLength = p + 2 - contentOffset;
      p += 2;
    } else {
      end = contentOffset + contentLength;
      if (end > b.length) return p;
      p = end;
    }
    data = Arrays.copyOfRange(b, contentOffset, end);
    finish();
    decoded = true;
    return p;
  }

  /** Interprets the content once it is whole. */
  public void finish() {
    decode();
  }

  protected void decode() {
    if (data != null && data.length > 0 && data.length <= 4) {
      int v = size > 0 ? data[0] & 0xff : data[0]; // raw fields are unsigned
      for (int i = 1; i < data.length; i++) v = (v << 8) | (data[i] & 0xff);
      value = v;
    }
  }

  public void encode(ByteWriter out) {
    ByteWriter w = new ByteWriter();
    w.write(data == null ? new byte[0] : data);
    w.setTag(tag);
    out.write(w.toByteArray());
  }
}
