package LanveZa;

import java.util.List;

import belvomex.dynamicscrm.RSBException;

/** Resolves the attributes of the "_query" item for a provider. */
public abstract class QueryItemBase {
	public abstract List<String> listAttrs();

	public abstract String getAttr(String name, QueryContext context) throws RSBException;
}
