package LanveZa;

import java.util.List;

import belvomex.dynamicscrm.RSBItem;

/** A result whose columns are the attributes of its own rows (provider setting ResultsIncludeSchema). */
public class SchemaResultSet extends ConfiguredResult {
	public SchemaResultSet(List<RSBItem> rows, StringUtil query, ConnectionContext context) throws Exception {
		super(rows, CacheUtils.buildColumnsFromItems(rows, query.statement), context);
	}
}
