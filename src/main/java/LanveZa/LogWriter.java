package LanveZa;

import java.io.PrintStream;

/** Writes engine errors to a stream (standard error by default). */
public class LogWriter {
  private final PrintStream out;

  public LogWriter() { this(System.err); }
  public LogWriter(PrintStream out) { this.out = out; }

  public void error(String message, Throwable ex) {
    out.println("[rsb] " + message + (ex == null ? "" : ": " + ex));
  }
}
