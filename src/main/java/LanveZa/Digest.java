package LanveZa;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Message digest over the JDK's MessageDigest (Bouncy Castle for what the JDK lacks); several names hash in parallel, results joined. */
public class Digest {
  private static java.security.Provider extra = null;
  private final MessageDigest[] parts;

  public Digest(String... names) throws CryptoException {
    parts = new MessageDigest[names.length];
    for (int i = 0; i < names.length; i++) {
      try {
        parts[i] = MessageDigest.getInstance(names[i]);
      } catch (NoSuchAlgorithmException e) {
        try {
          synchronized (Digest.class) {
            if (extra == null) extra = new org.bouncycastle.jce.provider.BouncyCastleProvider();
          }
          parts[i] = MessageDigest.getInstance(names[i], extra);
        } catch (NoSuchAlgorithmException e2) {
          throw new CryptoException("Could not create hash algorithm: \"" + names[i] + "\" not supported.");
        }
      }
    }
  }

  public void update(byte[] data, int offset, int length) {
    for (MessageDigest md : parts) md.update(data, offset, length);
  }

  public int getDigestSize() {
    int n = 0;
    for (MessageDigest md : parts) n += md.getDigestLength();
    return n;
  }

  /** Finishes the hash, returns it and resets for the next message. */
  public byte[] getDigestBytes() {
    byte[] out = new byte[getDigestSize()];
    int pos = 0;
    for (MessageDigest md : parts) {
      byte[] d = md.digest();
      System.arraycopy(d, 0, out, pos, d.length);
      pos += d.length;
    }
    return out;
  }

  public byte[] hash(byte[] data) {
    return hashRange(data, 0, data.length);
  }

  public byte[] hashRange(byte[] data, int offset, int length) {
    update(data, offset, length);
    return getDigestBytes();
  }

  public byte[] hashStream(java.io.InputStream input) throws java.io.IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = input.read(buf)) > 0; ) update(buf, 0, n);
    return getDigestBytes();
  }
}
