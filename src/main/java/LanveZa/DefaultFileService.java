package LanveZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** The file service over local files; relative names resolve against the request's paths. */
public class DefaultFileService implements RemoteFileService {
  private final RequestContext host;

  public DefaultFileService(RequestContext host) {
    this.host = host;
  }

  private File file(String directory, String name) {
    File f = name == null || name.length() == 0 ? new File(directory) : new File(directory, name);
    return f.isAbsolute() || host == null ? f : new File((String) host.folderStack.peek(), f.getPath());
  }

  public InputStream open(String name, String mode, boolean fromOverride) throws IOException {
    return new FileInputStream(file(name, null));
  }

  public OutputStream openWrite(String name, String mode, boolean fromOverride) throws IOException {
    return new FileOutputStream(file(name, null), mode != null && mode.indexOf('a') >= 0);
  }

  public void move(String source, String destination) throws IOException {
    if (!file(source, null).renameTo(file(destination, null))) {
      throw new IOException("Cannot move " + source + " to " + destination);
    }
  }

  public void delete(String name) throws IOException {
    Files.deleteIfExists(file(name, null).toPath());
  }

  public void createDir(String name) throws IOException {
    Files.createDirectories(file(name, null).toPath());
  }

  public String getFileName(String name) throws IOException { return new File(name).getName(); }
  public long getLastModified(String name) throws IOException { return file(name, null).lastModified(); }

  public void writeFile(String directory, String name, String contents) throws IOException {
    Files.write(file(directory, name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
  }

  public void deleteFile(String directory, String name) throws IOException {
    Files.deleteIfExists(file(directory, name).toPath());
  }

  public void createFolder(String directory, String name) throws IOException {
    Files.createDirectories(file(directory, name).toPath());
  }

  public RemoteFileEntry[] listFiles(String directory, String pattern, String action) throws IOException {
    File[] files = file(directory, null).listFiles();
    Vector found = new Vector();
    for (int i = 0; files != null && i < files.length; i++) {
      if (WildcardMatcher.matches(files[i].getName(), pattern == null ? "*" : pattern, true)) {
        found.add(new RemoteFileEntry(files[i]));
      }
    }
    return (RemoteFileEntry[]) found.toArray(new RemoteFileEntry[found.size()]);
  }

  public boolean fileExists(String directory, String name) throws IOException {
    return file(directory, name).exists();
  }

  public String readFile(String directory, String name) throws IOException {
    return new String(Files.readAllBytes(file(directory, name).toPath()), StandardCharsets.UTF_8);
  }

  public String getFolder(String name) throws IOException {
    File parent = file(name, null).getAbsoluteFile().getParentFile();
    return parent == null ? "" : parent.getPath();
  }

  public void renameFile(String directory, String oldName, String newName) throws IOException {
    if (!file(directory, oldName).renameTo(file(directory, newName))) {
      throw new IOException("Cannot rename " + oldName + " to " + newName);
    }
  }
}
