package LanveZa;

import belvomex.dynamicscrm.RSBException;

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

	@Override
	public Criteria copy()
	{
		ComparisonCriteria cc = new ComparisonCriteria(left, operator, right);
		if (function != null) cc.function = (AggregateExpr) function.copy();
		if (rightFunction != null) cc.rightFunction = (AggregateExpr) rightFunction.copy();
		return cc;
	}

	@Override
	Object evaluate(FunctionRegistry registry) throws RSBException
	{
		String l = function != null ? call(registry, function) : constant(left);
		String r = rightFunction != null ? call(registry, rightFunction) : constant(right);
		if (l == null || r == null) return copy();
		String op = operator.toUpperCase();
		if (op.startsWith("IS")) return (left.type == TokenType.Null) == op.equals("IS");
		int cmp;
		try
		{
			cmp = Double.compare(Double.parseDouble(l), Double.parseDouble(r));
		}
		catch (NumberFormatException e)
		{
			cmp = l.compareTo(r);
		}
		if (op.equals("=")) return cmp == 0;
		if (op.equals("<>") || op.equals("!=")) return cmp != 0;
		if (op.equals("<")) return cmp < 0;
		if (op.equals(">")) return cmp > 0;
		if (op.equals("<=")) return cmp <= 0;
		if (op.equals(">=")) return cmp >= 0;
		return copy();
	}

	private static String constant(GroupByItem token)
	{
		return token != null && token.isConstant() && !token.isParameter() ? token.text : null;
	}

	/** The value of a call whose arguments are all constants, else null. */
	private static String call(FunctionRegistry registry, AggregateExpr call) throws RSBException
	{
		String[] args = new String[call.args.size()];
		for (int i = 0; i < args.length; i++)
		{
			Object arg = call.args.get(i);
			args[i] = arg instanceof AggregateExpr ? call(registry, (AggregateExpr) arg)
				: arg instanceof GroupByItem ? constant((GroupByItem) arg) : null;
			if (args[i] == null) return null;
		}
		Expression fun = registry.lookupFunction(call);
		if (fun == null) return null;
		if (args.length == 0) return fun.compute(null, call, null, new String[0]);
		if (fun.kind.equals("EXPR")) return fun.compute(null, call, null, args);
		return fun.compute(null, call, new String[] { args[0] }, java.util.Arrays.copyOfRange(args, 1, args.length));
	}
}
