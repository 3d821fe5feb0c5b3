package LanveZa;

import java.util.Arrays;

/** DER buffer: written to front-to-back (then wrapped in a tag), or read element by element. */
class Asn1Input {
  byte[] buf;
  int start, pos, end;
  int tag = -1;

  public Asn1Input() { buf = new byte[64]; }

  public Asn1Input(byte[] data) { this(data, 0, data.length); }

  private Asn1Input(byte[] data, int off, int len) { buf = data; start = pos = off; end = off + len; }

  public byte[] getBytes() { return buf; }
  public int getOffset() { return start; }
  public int getLength() { return end - start; }
  /** Tag of the element last read, or of the buffer's own wrapping tag. */
  public int getTag() { return tag; }

  public void append(byte[] b, int off, int len, int tag) {
    if (end + len > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, end + len));
    System.arraycopy(b, off, buf, end, len);
    end += len;
    this.tag = tag;
  }

  /** Writes a primitive element. */
  public void writeBytes(byte[] b, int tag) {
    byte[] h = header(tag, b.length);
    append(h, 0, h.length, tag);
    append(b, 0, b.length, tag);
  }

  /** Wraps everything written so far as the contents of one element with this tag. */
  public void wrapWithTag(int tag) {
    byte[] h = header(tag, end - start);
    byte[] out = new byte[h.length + end - start];
    System.arraycopy(h, 0, out, 0, h.length);
    System.arraycopy(buf, start, out, h.length, end - start);
    buf = out; start = 0; end = out.length; this.tag = tag;
  }

  private static byte[] header(int tag, int len) {
    if (len < 128) return new byte[] {(byte) tag, (byte) len};
    int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
    byte[] h = new byte[n + 2];
    h[0] = (byte) tag;
    h[1] = (byte) (0x80 | n);
    for (int i = 0; i < n; i++) h[n + 1 - i] = (byte) (len >>> (8 * i));
    return h;
  }

  /** Tag of the next element without reading it, -1 at the end. */
  public int readTag() { return pos < end ? buf[pos] & 0xff : -1; }

  /** Reads the next element's tag and definite length; returns the contents length, pos at the contents. */
  private int readHeader() {
    if (pos + 2 > end) throw new Asn1Exception(221, "Unexpected end of ASN.1 data.");
    tag = buf[pos++] & 0xff;
    int len = buf[pos++] & 0xff;
    if (len == 0x80) throw new Asn1Exception(223, "Indefinite length is not allowed in DER.");
    if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 4 || pos + n > end) throw new Asn1Exception(221, "Bad ASN.1 length.");
      for (len = 0; n > 0; n--) len = (len << 8) | (buf[pos++] & 0xff);
    }
    if (len < 0 || len > end - pos) throw new Asn1Exception(221, "ASN.1 element runs past the end of the data.");
    return len;
  }

  /** Reads the next element and returns a buffer over its contents (tag set to the element's tag). */
  public Asn1Input readDefiniteLength() {
    int len = readHeader();
    Asn1Input child = new Asn1Input(buf, pos, len);
    child.tag = tag;
    pos += len;
    return child;
  }

  /** Ends reading a buffer from readDefiniteLength: all its contents must have been read. */
  public void endDefiniteLength() {
    if (pos != end) throw new Asn1Exception(224, "Unexpected data at the end of an ASN.1 element.");
  }

  /** Reads the next element's contents. */
  public byte[] readBytes() {
    int len = readHeader();
    pos += len;
    return Arrays.copyOfRange(buf, pos - len, pos);
  }

  /** Moves into the contents of the next element if it is a SEQUENCE. */
  public void readSequence() {
    if (readTag() != 0x30) return;
    int len = readHeader();
    end = pos + len;
  }

  public void skip() {
    int len = readHeader();
    pos += len;
  }
}
