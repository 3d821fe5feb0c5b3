package LanveZa;

import java.math.BigInteger;

/** INTEGER that fits an int. */
class CounterEncoder extends BaseSerializer {
  int value;

  public CounterEncoder() { tag = 2; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    out.writeBytes(BigInteger.valueOf(value).toByteArray(), tag);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    byte[] b = in.readBytes();
    checkTag(in);
    if (b.length == 0 || b.length > 4) throw new Asn1Exception(228, "INTEGER out of range.");
    value = new BigInteger(b).intValue();
  }
}
