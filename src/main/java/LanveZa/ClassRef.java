package LanveZa;

import java.io.File;

/** A class PluginRegistry.lookup found: its loaded type, or the jar it was registered from (source) and its name (entry). */
public class ClassRef {
  public Class type;
  public File source;
  public String entry;

  public ClassRef(Class type, File source, String entry) {
    this.type = type;
    this.source = source;
    this.entry = entry;
  }
}
