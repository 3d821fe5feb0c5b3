package LanveZa;

/**
 * A joined table of a SELECT: its type (INNER, LEFT OUTER, NATURAL, ...), table and ON criteria.
 */
public class Join
{
	public String type = "";
	public GroupByItem table = GroupByItem.EMPTY;
	public String tableName = "";
	public Criteria criteria;
}
