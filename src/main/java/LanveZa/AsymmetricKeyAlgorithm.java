package LanveZa;

/** .NET-style asymmetric algorithm: legal key sizes, key size, sign/verify a hash, parameter import/export. */
public abstract class AsymmetricKeyAlgorithm {
  protected KeySizeRange[] legalKeySizes = null;
  protected int keySize = 0;

  public abstract byte[] signHash(byte[] hash) throws CryptographicException;

  public abstract boolean verifySignature(byte[] hash, byte[] signature) throws CryptographicException;

  public abstract DsaParameters exportParameters(boolean includePrivate) throws CryptographicException;

  public abstract void importParameters(DsaParameters params) throws CryptographicException;

  public abstract String getKeyExchangeAlgorithm();

  public abstract String getSignatureAlgorithm();
}
