package LanveZa;

/** A numeric SQL function whose result has a precision and scale (-1 when unknown). */
abstract class NumberExpression extends Expression {
	int precision = 0;
	int scale = -1;

	NumberExpression(String text) {
		super(text);
		this.dataType = "decimal";
	}
}
