package LanveZa;

public enum ExpressionKind {
	
	/*
	 * enum value: column
	 */
	Column,
	
	/*
	 * enum value: constant
	 */
	Constant,
	
	/*
	 * enum value: formula
	 */
	Formula;
	
	public static final ExpressionKind[] valuesArray(){
		return values().clone();
	}
	
	/**
	 * The name must match a constant exactly, case included, or valueOf throws.
	 */
	public static ExpressionKind parse(String strEnum)
	{
		return Enum.valueOf(ExpressionKind.class, strEnum);
	}
	
}
