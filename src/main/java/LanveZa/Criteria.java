package LanveZa;

/**
 * A WHERE / ON / HAVING condition: a comparison or a logical combination of two conditions.
 */
public abstract class Criteria
{
	/** Appends the condition as SQL, names quoted with the quoter. */
	public abstract void appendTo(StringBuilder sb, NameQuoter quoter);

	public abstract Criteria copy();

	/** Boolean.TRUE/FALSE when the condition does not depend on a row, else the condition left to check. */
	public abstract Object evaluate(FunctionRegistry functions);

}
