package LanveZa;

/** A named set of algorithms; getInstance() gives the default one. */
abstract class BaseProvider {
  private static BaseProvider instance = null;

  public static synchronized BaseProvider getInstance() {
    if (instance == null) instance = new AlgorithmRegistry();
    return instance;
  }

  public abstract String getProviderName();

  public abstract Digest createDigest(String algorithmName) throws CryptoException;

  public abstract RandomGenerator createRandomGenerator(String generatorName) throws CryptoException;

  public abstract SymmetricCipher createSymmetricCipher(String algorithmName) throws CryptoException;
}
