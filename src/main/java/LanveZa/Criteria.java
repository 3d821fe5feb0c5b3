package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * A WHERE / ON / HAVING condition: a comparison or a logical combination of two conditions.
 */
public abstract class Criteria
{
	/** Appends the condition as SQL, names quoted with the quoter. */
	public abstract void appendTo(StringBuilder sb, NameQuoter quoter);

	public abstract Criteria copy();

	/** Boolean when the condition is decided without data (constants, constant function calls), else a copy. */
	abstract Object evaluate(FunctionRegistry registry) throws RSBException;

}
