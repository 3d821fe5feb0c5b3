/*
 * Holds a LOADMEMORYQUERY statement with one value, taken from the next token and written back as
 * SQL with that value rendered as a Str-type GroupByItem through the given NameQuoter.
 */
package LanveZa;

public class LoadMemoryQuery extends SelectBuilder {
	public String memoryValue;

	public LoadMemoryQuery() {
	}

	public LoadMemoryQuery(String pMemoryValue) {
		memoryValue = pMemoryValue;
	}

	public LoadMemoryQuery(TokenStream tokens) throws Exception {
		memoryValue = tokens.next().text;
		parseEnd(tokens);
	}
	
	@Override
	public String toSql(NameQuoter nq) {
		return "LOADMEMORYQUERY " + new GroupByItem(memoryValue, TokenType.Str).toSql(nq);
	}

	@Override
	protected SelectBuilder newInstance() {
		return new LoadMemoryQuery(memoryValue);
	}
}
