package LanveZa;

/** Optional engine behaviours, switched on by the system property rsb.feature.N. */
public class FeatureFlags {
  public static boolean isEnabled(int flag) {
    return Boolean.getBoolean("rsb.feature." + flag);
  }
}
