package LanveZa;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** A SQL function usable in formula columns and criteria: name, argument bounds, result type. */
abstract class Expression {
	String name;
	String text;
	String kind = "FUNC";
	String dataType = "string";
	int minArgs = 0;
	int maxArgs = 0;

	Expression(String text) {
		this.text = text;
		this.name = text;
	}

	String compute(RSBItem row, AggregateExpr call, String[] values, String[] params) throws RSBException {
		return this.format(row, call, values, params);
	}

	public abstract String format(RSBItem row, AggregateExpr call, String[] values, String[] params) throws RSBException;
}
