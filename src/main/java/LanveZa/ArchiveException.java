package LanveZa;

public class ArchiveException extends CodedException {
  public ArchiveException(int code, String message) { super(code, message); }
  public ArchiveException(String message) { super(message); }
  public ArchiveException(Throwable cause) { super(cause); }
  public ArchiveException(Throwable cause, int code, String message) { super(cause, code, message); }

  public static String describeDetailed(Throwable e, boolean withType) {
    return withType ? e.getClass().getName() + ": " + describe(e) : describe(e);
  }
}
