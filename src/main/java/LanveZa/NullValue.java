package LanveZa;

/** ASN.1 NULL (05 00); decoded, it keeps whatever element it was given, like any raw field. */
class NullValue extends BaseSerializer {
  public NullValue() { tag = 5; raw = new byte[] {5, 0}; }
}
