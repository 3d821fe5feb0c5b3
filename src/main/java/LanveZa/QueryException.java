package LanveZa;

import belvomex.dynamicscrm.RSBException;

public class QueryException extends RSBException {
  public QueryException(String message) { super("", message); }
  public QueryException(Throwable cause) { this(cause.getMessage()); initCause(cause); }
}
