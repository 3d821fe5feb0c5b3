package LanveZa;

/** Makes the provider's "_query" attribute resolver. */
abstract class ValueSource {
	static ValueSource getInstance() {
		return new DynamicsCRMQueryItemFactory();
	}

	public abstract QueryItemBase getValue();
}
