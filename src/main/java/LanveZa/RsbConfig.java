package LanveZa;

/** Engine-wide settings: secureMode makes http:// calls go through the secure target (rsb.secureMode). */
public class RsbConfig {
  public static boolean secureMode = Boolean.getBoolean("rsb.secureMode");
}
