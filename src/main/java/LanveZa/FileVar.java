package LanveZa;

/** A file part of a multipart form. */
public class FileVar extends FormVar {
  public FileVar() {
  }

  public FileVar(String name, String path, String contentType, String data) {
    setName(name);
    setFileName(path);
    setContentType(contentType);
    setData(data);
  }
}
