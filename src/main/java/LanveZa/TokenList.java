package LanveZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A parenthesized list of values, as the right side of IN / NOT IN.
 */
public class TokenList extends GroupByItem
{
	public List<GroupByItem> items = new ArrayList<GroupByItem>();

	public TokenList()
	{
		super("", TokenType.UnquotedStr);
	}

	public void add(GroupByItem item)
	{
		items.add(item);
	}

	@Override
	public String toSql(NameQuoter quoter)
	{
		StringBuilder sb = new StringBuilder("(");
		for (GroupByItem item : items)
		{
			if (sb.length() > 1) sb.append(", ");
			sb.append(item.toSql(quoter));
		}
		return sb.append(")").toString();
	}

	@Override
	public String toString()
	{
		return toSql(NameQuoter.DEFAULT);
	}
}
