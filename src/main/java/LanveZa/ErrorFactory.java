package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * The driver's numbered errors (the code is the exception's code).
 */
public class ErrorFactory
{
	static String messageFor(int code)
	{
		switch (code)
		{
			case 201: return "The connection is not open.";
			case 240: return "No connection is associated with the command.";
			case 400: return "Malformed SQL statement.";
			case 402: return "JOIN queries are not supported.";
			case 405: return "UPDATE and DELETE statements need all key columns in the WHERE clause.";
			case 450: return "The statement cannot be executed offline or against the cache.";
			default: return "Error " + code + ".";
		}
	}

	public static RSBException create(int code)
	{
		return new RSBException(String.valueOf(code), messageFor(code));
	}

	public static RSBException create(int code, String message)
	{
		return new RSBException(String.valueOf(code), message);
	}

	/** The detail as message; the error's own text goes to the details. */
	public static RSBException createDetailed(int code, String detail)
	{
		return new RSBException(String.valueOf(code), detail, messageFor(code) + " " + detail);
	}

	/** Driver errors pass unchanged; any other exception becomes error 500 with its message. */
	public static RSBException wrap(Exception ex)
	{
		if (ex instanceof RSBException) return (RSBException) ex;
		return create(500, StringUtils.getExceptionMessage(ex));
	}
}
