package LanveZa;

/** Specifies the type of a table object. */
enum TableType {ST_STORED_PROCEDURE,ST_TABLE,ST_VIEW;
	public static final TableType[] copyValues()	{
		return values().clone();
	}
	 public static TableType byName(String name) {
		return Enum.valueOf(TableType.class, name);
	}
}
