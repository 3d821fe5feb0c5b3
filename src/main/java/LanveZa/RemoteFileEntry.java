package LanveZa;

/** A file or folder listed by a file service. */
public class RemoteFileEntry {
  public String name;

  public RemoteFileEntry(java.io.File f) {
    name = f.getName();
  }
}
