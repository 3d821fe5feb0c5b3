package LanveZa;

/**
 * A column of a statement: a column name, a constant or (AggregateExpr) a function call.
 */
public class QueryExpr
{
	public String name;
	public String alias = "";
	/** Table the column is read from, when known. */
	public String prefix;
	public GroupByItem token = GroupByItem.EMPTY;
	public ExpressionKind kind = ExpressionKind.Column;
	/** The constant of a constant column, or the value assigned to the column (INSERT/UPDATE). */
	public GroupByItem value;

	public QueryExpr(String name)
	{
		this.name = name;
	}

	public QueryExpr copy()
	{
		QueryExpr qe = new QueryExpr(name);
		copyTo(qe);
		return qe;
	}

	protected void copyTo(QueryExpr qe)
	{
		qe.alias = alias;
		qe.prefix = prefix;
		qe.token = token;
		qe.kind = kind;
		qe.value = value;
	}
}
