/*
 * Random generator backed by a "SHA1PRNG" SecureRandom. A failed algorithm lookup becomes an
 * unchecked exception without its cause.
 */
package LanveZa;

import java.security.SecureRandom;

public class RandomSource implements RandomGenerator {

  SecureRandom random;

  public RandomSource()
  {
    try {
      random = SecureRandom.getInstance("SHA1PRNG");
    } catch (Exception e) {
      throw new RuntimeException("Failed to initialize random number generator.");
    }
  }

  public void fillBytes(byte[] v) {
    random.nextBytes(v);
  }

  /**
   * Returns a value in [0, v) and throws for v not positive.
   */
  public int nextBelow(int v) {
    return random.nextInt(v);
  }
}
