package LanveZa;

public class OrderByItem
{
	public String column;
	public SortOrder order;

	public OrderByItem(String column, SortOrder order)
	{
		this.column = column;
		this.order = order;
	}
}
