package LanveZa;

import java.io.PrintStream;

/** Writes engine errors to a stream (standard error by default). */
public class LogWriter {
  private final PrintStream out;

  public LogWriter() { out = System.err; }

  public void error(String message, Throwable ex) {
    out.println("[rsb] " + message + (ex == null ? "" : ": " + ex));
  }
}
