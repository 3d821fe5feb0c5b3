package LanveZa;

import java.security.MessageDigest;

/** .NET-style hash: transformBlock/transformFinalBlock feed it, hashValue holds the result; create(name) gives a JDK digest. */
public abstract class HashAlgorithm {
  protected byte[] hashValue = null;
  protected int hashSizeBits = 0;

  public abstract void init() throws HashingException;

  protected abstract void update(byte[] data, int offset, int length) throws HashingException;

  protected abstract byte[] digest() throws HashingException;

  public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) throws HashingException {
    update(input, offset, length);
    if (output != null && (output != input || outputOffset != offset)) System.arraycopy(input, offset, output, outputOffset, length);
    return length;
  }

  public byte[] transformFinalBlock(byte[] input, int offset, int length) throws HashingException {
    update(input, offset, length);
    hashValue = digest();
    init();
    return java.util.Arrays.copyOfRange(input, offset, offset + length);
  }

  public static HashAlgorithm create(String name) throws HashingException {
    try {
      MessageDigest md = MessageDigest.getInstance(name.equalsIgnoreCase("SHA1") ? "SHA-1" : name);
      HashAlgorithm h = new HashAlgorithm() {
        public void init() { md.reset(); }
        protected void update(byte[] data, int offset, int length) { md.update(data, offset, length); }
        protected byte[] digest() { return md.digest(); }
      };
      h.hashSizeBits = md.getDigestLength() * 8;
      return h;
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new HashingException("Hash algorithm \"" + name + "\" is not supported.");
    }
  }
}
