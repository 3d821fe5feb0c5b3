package LanveZa;

import java.io.File;

/** A connector: the ops package of an operation class ("belvomex.mscrmv2ops.X" -> "mscrmv2") and its jar. */
public class ConnectorInfo {
  private final String name;
  private final File path;

  public ConnectorInfo(String name, File path) {
    this.name = name;
    this.path = path;
  }

  public static String nameFromClass(String className) {
    String pkg = RsbUtils.packageNameOf(className);
    pkg = pkg.substring(pkg.lastIndexOf('.') + 1);
    return pkg.endsWith("ops") ? pkg.substring(0, pkg.length() - 3) : pkg;
  }

  public String getName() { return name; }
  public String getPath() { return path == null ? "" : path.getAbsolutePath(); }
}
