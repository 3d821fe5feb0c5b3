package LanveZa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** OBJECT IDENTIFIER in dotted form. */
class ObjectId extends BaseSerializer {
  String value = "";

  public ObjectId() { tag = 6; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    String[] arcs = value.split("\\.");
    if (arcs.length < 2) throw new Asn1Exception(227, "Bad object identifier: " + value);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      BigInteger n = new BigInteger(arcs[i]);
      if (i == 1) n = n.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
      for (int k = (n.bitLength() + 6) / 7 - 1; k > 0; k--) b.write(0x80 | n.shiftRight(7 * k).intValue() & 0x7f);
      b.write(n.intValue() & 0x7f);
    }
    out.writeBytes(b.toByteArray(), tag);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    byte[] b = in.readBytes();
    checkTag(in);
    StringBuilder sb = new StringBuilder();
    BigInteger n = BigInteger.ZERO;
    for (byte x : b) {
      n = n.shiftLeft(7).or(BigInteger.valueOf(x & 0x7f));
      if ((x & 0x80) != 0) continue;
      if (sb.length() == 0) {
        int first = n.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : n.intValue() / 40;
        sb.append(first).append('.').append(n.subtract(BigInteger.valueOf(40L * first)));
      } else sb.append('.').append(n);
      n = BigInteger.ZERO;
    }
    value = sb.toString();
  }
}
