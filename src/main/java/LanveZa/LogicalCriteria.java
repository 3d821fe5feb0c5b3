package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * left AND right, left OR right.
 */
public class LogicalCriteria extends Criteria
{
	public BooleanOperator operator;
	public Criteria left;
	public Criteria right;

	public LogicalCriteria(BooleanOperator operator, Criteria left, Criteria right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public void appendTo(StringBuilder sb, NameQuoter quoter)
	{
		appendSide(sb, quoter, left);
		sb.append(operator == BooleanOperator.Or ? " OR " : " AND ");
		appendSide(sb, quoter, right);
	}

	private void appendSide(StringBuilder sb, NameQuoter quoter, Criteria side)
	{
		// A nested condition with another operator keeps its parentheses.
		boolean parens = side instanceof LogicalCriteria && ((LogicalCriteria) side).operator != operator;
		if (parens) sb.append("(");
		side.appendTo(sb, quoter);
		if (parens) sb.append(")");
	}

	@Override
	public Criteria copy()
	{
		return new LogicalCriteria(operator, left.copy(), right.copy());
	}

	@Override
	Object evaluate(FunctionRegistry registry) throws RSBException
	{
		Boolean decides = operator == BooleanOperator.Or;
		Object l = left.evaluate(registry);
		if (decides.equals(l)) return l;
		Object r = right.evaluate(registry);
		if (decides.equals(r)) return r;
		if (l instanceof Boolean) return r;
		if (r instanceof Boolean) return l;
		return new LogicalCriteria(operator, (Criteria) l, (Criteria) r);
	}
}
