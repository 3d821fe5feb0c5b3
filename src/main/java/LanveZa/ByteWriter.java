package LanveZa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Collects DER content; with a tag set, toByteArray() gives it as one tagged value. */
class ByteWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private int tag = -1;

  public void write(byte[] b) { out.write(b, 0, b.length); }

  /** Sets the tag the content is wrapped in by toByteArray(). */
  public void setTag(int tag) { this.tag = tag; }

  /** A raw big-endian field of size bytes. */
  public void writeField(int value, int size) {
    for (int i = size - 1; i >= 0; i--) out.write(value >>> (8 * i));
  }

  /** An INTEGER-like value with the given tag. */
  public void write(int value, int tag) {
    write(header(tag, BigInteger.valueOf(value).toByteArray()));
  }

  /** An OBJECT IDENTIFIER in dotted form with the given tag. */
  public void write(String oid, int tag) {
    String[] parts = oid.split("\\.");
    if (parts.length < 2) throw new Asn1Exception(446, "Bad object identifier: " + oid);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 1; i < parts.length; i++) {
      long v = i == 1 ? Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]) : Long.parseLong(parts[i]);
      int n = 0;
      while ((v >>> (7 * (n + 1))) != 0) n++;
      for (int k = n; k >= 0; k--) b.write((int) ((v >>> (7 * k)) & 0x7f) | (k > 0 ? 0x80 : 0));
    }
    write(header(tag, b.toByteArray()));
  }

  public byte[] toByteArray() {
    byte[] content = out.toByteArray();
    return tag == -1 ? content : header(tag, content);
  }

  static byte[] header(int tag, byte[] content) {
    int n = content.length, lenBytes = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
    byte[] r = new byte[2 + lenBytes + n];
    r[0] = (byte) tag;
    r[1] = (byte) (lenBytes == 0 ? n : 0x80 | lenBytes);
    for (int i = 0; i < lenBytes; i++) r[2 + i] = (byte) (n >>> (8 * (lenBytes - 1 - i)));
    System.arraycopy(content, 0, r, 2 + lenBytes, n);
    return r;
  }
}
