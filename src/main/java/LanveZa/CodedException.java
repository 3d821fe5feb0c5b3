package LanveZa;

/**
 * Is superclass for exceptions which carries an integer code.
 */
public class CodedException extends RuntimeException {

  public static final int NO_CODE = -1;

  /**
   * Code used when no explicit code is given.
   */
  public static final int OK_CODE = 0;

  public static final int CLIENT_ERROR_CODE = 699;

  /**
   * Code assigned to exceptions that carry no code of their own.
   */
  public static final int SYSTEM_ERROR_CODE = 700;

  private int code = 0;

  /**
   * This may return null. describe then yields "System error: null", because string concatenation
   * prints null that way.
   */
  public static String messageOf(Throwable e) {
    return e.getMessage();
  }

  /**
   * Returns the integer code of a throwable.
   * <p>
   * Works for any kind of <code>Throwable</code>. For coded exceptions, returns the code from the object, for any
   * other exceptions returns {@link #SYSTEM_ERROR_CODE}.
   * </p>
   *
   * @param e the exception object
   * @return the integer code representing the Throwable
   */
  public static int codeOf(Throwable e) {
    return codeFrom(e);
  }

  // The method extracts the integer code from any Throwable. Non-coded
  // exceptions will be codified with SYSTEM_ERROR_CODE.
  private static int codeFrom(Throwable e) {
    // A null argument fails instanceof, so it also maps to SYSTEM_ERROR_CODE (700).
    return (e instanceof CodedException) ? ((CodedException) e).getCode() : SYSTEM_ERROR_CODE;
  }

  // Computes a description for Throwable, taking into account possibility that
  // it might contain a code.
  public static String describe(Throwable e) {
    // Coded exceptions keep their own message unprefixed. Any other throwable gets "System error:
    // ". e must not be null, since messageOf calls getMessage on it.
    return (e instanceof CodedException) ? ((CodedException) e).getMessage() : "System error: " + messageOf(e);
  }

  /**
   * Creates a coded exception with a nested throwable and integer code given as parameter.
   *
   * @param cause the nested throwable object
   * @param code the integer code
   * @param message the message of the exception
   */
  public CodedException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  /**
   * Constructs a coded exception without a cause, with the code given as parameter.
   *
   * @param code the integer code
   * @param message the message of the exception
   */
  public CodedException(int code, String message) {
    // Passing a null cause leaves getCause() returning null.
    this(null, code, message);
  }

  /**
   * Constructs a coded exception with the <code>OK_CODE</code>.
   *
   * @param message the message of the exception
   */
  public CodedException(String message) {
    // A message-only exception carries OK_CODE (0), not an error code.
    this(OK_CODE, message);
  }

  /**
   * Constructs an exception with a nested exception. Attempts to discover the code, if such cannot be
   * discovered {@link #SYSTEM_ERROR_CODE} is used.
   *
   * @param cause the nested throwable object
   * @param message the message of the exception
   */
  public CodedException(Throwable cause, String message) {
    // The code is inherited from the cause: wrapping a coded exception with code 699 gives 699,
    // and wrapping an IOException gives 700.
    this(cause, codeFrom(cause), message);
  }

  /**
   * Creates an exception from the exception that caused the problem, using its code and description.
   *
   * @param cause the nested throwable object
   */
  public CodedException(Throwable cause) {
    // The cause must be non-null; its description becomes this message and its code becomes this
    // code.
    this(cause, describe(cause));
  }

  /**
   * Gets the integer code assigned to this coded exception.
   *
   * @return the code as stored
   */
  public int getCode() {
    return code;
  }
}
