package LanveZa;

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
	public Object evaluate(FunctionRegistry functions)
	{
		Object l = left.evaluate(functions), r = right.evaluate(functions);
		Boolean decisive = operator == BooleanOperator.Or ? Boolean.TRUE : Boolean.FALSE;
		if (decisive.equals(l) || decisive.equals(r)) return decisive;
		if (l instanceof Boolean) return r;
		if (r instanceof Boolean) return l;
		return new LogicalCriteria(operator, (Criteria) l, (Criteria) r);
	}

	@Override
	public Criteria copy()
	{
		return new LogicalCriteria(operator, left.copy(), right.copy());
	}
}
