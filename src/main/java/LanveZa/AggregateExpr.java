package LanveZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call in a statement, e.g. COUNT(*) or SUM(amount). Its arguments are columns (QueryExpr),
 * nested calls (AggregateExpr) and constant tokens (GroupByItem).
 */
public class AggregateExpr extends QueryExpr
{
	public List<Object> args = new ArrayList<Object>();

	public AggregateExpr(String name)
	{
		super(name);
		kind = ExpressionKind.Formula;
	}

	/** The column and function arguments. */
	public List<QueryExpr> getChildren()
	{
		List<QueryExpr> result = new ArrayList<QueryExpr>();
		for (Object arg : args)
		{
			if (arg instanceof QueryExpr) result.add((QueryExpr) arg);
		}
		return result;
	}

	/** The call as SQL text. */
	public String getExpression()
	{
		StringBuilder sb = new StringBuilder(name).append("(");
		// CAST(x AS type[(length[, scale])]) keeps the type, length and scale (-1 = none) as its last three args.
		boolean cast = name.equalsIgnoreCase("CAST") && args.size() == 4;
		for (int i = 0; i < args.size(); i++)
		{
			Object arg = args.get(i);
			if (cast && i > 0)
			{
				String text = arg.toString();
				if (i == 1) sb.append(" AS ").append(text);
				else if (!text.equals("-1")) sb.append(i == 2 ? "(" : ", ").append(text).append(i == 3 || args.get(3).toString().equals("-1") ? ")" : "");
				continue;
			}
			if (i > 0) sb.append(", ");
			sb.append(arg instanceof AggregateExpr ? ((AggregateExpr) arg).getExpression()
				: arg instanceof QueryExpr ? ((QueryExpr) arg).name : ((GroupByItem) arg).toSql(NameQuoter.DEFAULT));
		}
		return sb.append(")").toString();
	}

	/** COUNT(*) -> COUNT, SUM(t.amount) -> SUM_amount. */
	public static String defaultAlias(AggregateExpr expr)
	{
		List<QueryExpr> cols = expr.getChildren();
		String col = cols.isEmpty() ? "*" : cols.get(0).name;
		return col.endsWith("*") ? expr.name : expr.name + "_" + col.substring(col.lastIndexOf('.') + 1);
	}

	@Override
	public QueryExpr copy()
	{
		AggregateExpr ae = new AggregateExpr(name);
		copyTo(ae);
		for (Object arg : args)
		{
			ae.args.add(arg instanceof QueryExpr ? ((QueryExpr) arg).copy() : arg);
		}
		return ae;
	}
}
