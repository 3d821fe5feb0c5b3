package LanveZa;

/** Thrown by rsb:continue: ends the current iteration of the enclosing rsb:call. */
public class ContinueException extends TagException {
  public ContinueException(ScriptElement element) {
    super("rsb:continue", "rsb:continue outside of rsb:call", element);
  }
}
