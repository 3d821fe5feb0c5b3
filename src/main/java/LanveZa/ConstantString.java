/*
 * SQL fragment that renders as its stored text unchanged, ignoring the quoter.
 */
package LanveZa;

/**
 * Constant string
 */
public class ConstantString extends SelectBuilder {
    String value;

    public ConstantString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override 
	public String toSql(NameQuoter quoter) {
        return value;
    }
}
