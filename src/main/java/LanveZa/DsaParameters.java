package LanveZa;

/** DSA key numbers as unsigned big-endian bytes (x only with the private key). */
public class DsaParameters {
  public byte[] p, q, g, y, x;
}
