package LanveZa;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** An aggregate the server computes (COUNT, SUM, AVG, MIN, MAX): the row holds its value under the call's alias. */
class AggregateFunction extends Expression {
	AggregateFunction(String name) {
		super(name);
		this.minArgs = 1;
		this.maxArgs = 1;
	}

	@Override
	public String format(RSBItem row, AggregateExpr call, String[] values, String[] params) throws RSBException {
		return row.getAttr(call.alias.toLowerCase());
	}
}
