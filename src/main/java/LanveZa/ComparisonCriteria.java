package LanveZa;

/**
 * left operator right, e.g. name = 'x', id IN (1, 2), a IS NOT NULL. A side may be a function call
 * (function on the left, rightFunction on the right); left is then the function's name token.
 */
public class ComparisonCriteria extends Criteria
{
	public GroupByItem left;
	public String operator;
	public GroupByItem right;
	public AggregateExpr function;
	public AggregateExpr rightFunction;

	public ComparisonCriteria(GroupByItem left, String operator, GroupByItem right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public ComparisonCriteria(AggregateExpr left, String operator, GroupByItem right)
	{
		this(left.token, operator, right);
		this.function = left;
	}

	public ComparisonCriteria(GroupByItem left, String operator, AggregateExpr right)
	{
		this(left, operator, right.token);
		this.rightFunction = right;
	}

	public ComparisonCriteria(AggregateExpr left, String operator, AggregateExpr right)
	{
		this(left.token, operator, right.token);
		this.function = left;
		this.rightFunction = right;
	}

	@Override
	public void appendTo(StringBuilder sb, NameQuoter quoter)
	{
		sb.append(function != null ? function.getExpression() : left.toSql(quoter));
		if (operator.length() == 0) return;
		sb.append(" ").append(operator).append(" ");
		sb.append(rightFunction != null ? rightFunction.getExpression() : right.toSql(quoter));
	}

	/** A comparison of two constants (numbers or text) is decided here; anything else stays. */
	@Override
	public Object evaluate(FunctionRegistry functions)
	{
		if (function != null || rightFunction != null || right == null || !isValue(left) || !isValue(right)) return this;
		int c;
		if (left.type == TokenType.Number && right.type == TokenType.Number)
			c = Double.compare(Double.parseDouble(left.text), Double.parseDouble(right.text));
		else
			c = left.text.compareTo(right.text);
		if (operator.equals("=")) return c == 0;
		if (operator.equals("<>") || operator.equals("!=")) return c != 0;
		if (operator.equals("<")) return c < 0;
		if (operator.equals(">")) return c > 0;
		if (operator.equals("<=")) return c <= 0;
		if (operator.equals(">=")) return c >= 0;
		return this;
	}

	private static boolean isValue(GroupByItem t)
	{
		return t.type == TokenType.Number || t.type == TokenType.Str;
	}

	@Override
	public Criteria copy()
	{
		ComparisonCriteria cc = new ComparisonCriteria(left, operator, right);
		if (function != null) cc.function = (AggregateExpr) function.copy();
		if (rightFunction != null) cc.rightFunction = (AggregateExpr) rightFunction.copy();
		return cc;
	}
}
