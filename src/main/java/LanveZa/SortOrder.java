package LanveZa;

public enum SortOrder
{
	Asc,
	Desc
}
