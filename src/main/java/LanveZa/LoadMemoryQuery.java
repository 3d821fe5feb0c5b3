package LanveZa;

public class LoadMemoryQuery extends CacheTableDef {
	public String memoryValue;

	public LoadMemoryQuery() {
	}

	public LoadMemoryQuery(String pMemoryValue) {
		memoryValue = pMemoryValue;
	}

	public LoadMemoryQuery(TokenStream tokens) throws Exception {
		memoryValue = tokens.nextToken();
		parseRest(tokens);
	}
	
	@Override
	public String format(NameQuoter nq) {
		return "LOADMEMORYQUERY " + TokenStream.formatValue( new ConstantValue(memoryValue, ValueType.Str), nq);
	}

	@Override
	protected CacheTableDef newInstance() {
		return new SimpleCacheTableDef();
	}
}
