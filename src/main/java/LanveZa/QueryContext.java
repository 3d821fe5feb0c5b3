package LanveZa;

import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

/** What a "_query" attribute is resolved from: the statement, its parameters, the column items of its tables. */
public class QueryContext {
	public final StringUtil query;
	public final List<OptionEntry> parameters;
	public final ConnectionContext connection;
	/** Script column items by lower-case table name. */
	public final Hashtable<String, List<RSBItem>> tableColumns;
	/** Columns of the statement's main table. */
	public List<RSBItem> columns;
	/** Columns of the table the script is called for ("Table" input), when it is not the main table. */
	public List<RSBItem> filteredColumns;

	QueryContext(StringUtil query, Hashtable<String, List<RSBItem>> aliasRows, Hashtable<String, List<RSBItem>> rows,
			List<OptionEntry> parameters, Hashtable extras, ConnectionContext connection) {
		this.query = query;
		this.tableColumns = rows;
		this.parameters = parameters;
		this.connection = connection;
		if (query != null && query.getSelect() != null && query.getSelect().prefix != null) {
			this.columns = rows.get(query.getSelect().prefix.toLowerCase());
		}
		Object table = extras == null ? null : extras.get("Table");
		if (table != null && (query == null || query.getSelect() == null || !table.toString().equalsIgnoreCase(query.getSelect().prefix))) {
			this.filteredColumns = rows.get(table.toString().toLowerCase());
		}
	}
}
