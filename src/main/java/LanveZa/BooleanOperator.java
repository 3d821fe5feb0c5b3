package LanveZa;

/**
 * Logical operators of a WHERE clause; the order is the parser's precedence (lower binds tighter).
 */
public enum BooleanOperator
{
	Not,
	And,
	Or,
	OpenParens,
	CloseParens,
	Unknown
}
