package LanveZa;

/** A file or folder listed by a file service. */
public class RemoteFileEntry {
  public String name;
  public boolean isFolder;
  public long size;
  public long lastModified;

  public RemoteFileEntry(java.io.File f) {
    name = f.getName();
    isFolder = f.isDirectory();
    size = f.length();
    lastModified = f.lastModified();
  }
}
