package LanveZa;

public enum TokenType
{
	Bool,
	Comment,
	Identifier,
	Null,
	Number,
	Operator,
	Str,
	UnquotedStr
}
