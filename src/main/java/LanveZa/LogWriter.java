package LanveZa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/** Writes engine errors to a stream (standard error by default). */
public class LogWriter {
  private final PrintStream out;

  public LogWriter() { out = System.err; }

  public void error(String message, Throwable ex) {
    out.println("[rsb] " + message + (ex == null ? "" : ": " + ex));
  }

  /** Appends a connection's message to its log file (relative to baseFolder) when level <= verbosity; past maxSize bytes the file moves to "name.1". */
  public static synchronized void write(String id, String message, int level, String logFile, String baseFolder, int verbosity, String maxSize)
      throws IOException {
    if (logFile == null || logFile.length() == 0 || level > verbosity) {
      return;
    }
    File file = new File(logFile);
    if (!file.isAbsolute() && baseFolder != null) {
      file = new File(baseFolder, logFile);
    }
    if (maxSize != null && maxSize.matches("\\d+") && file.length() > Long.parseLong(maxSize)) {
      File old = new File(file.getPath() + ".1");
      old.delete();
      file.renameTo(old);
    }
    try (FileWriter w = new FileWriter(file, true)) {
      w.write(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new java.util.Date()) + " [" + id + "] " + message + System.lineSeparator());
    }
  }
}
