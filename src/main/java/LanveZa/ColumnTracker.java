package LanveZa;

import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBBasicItem;

/** The "_columns" item: the columns the running SELECT asks for (name or alias -> "true"). */
class ColumnTracker implements RSBBasicItem {
	private final Vector<String> columns = new Vector<String>();

	ColumnTracker(StringUtil query, List<OptionEntry> params) {
		if (query != null && query.getSelect() != null) {
			for (QueryExpr col : query.getSelect().columns) {
				this.columns.add(col.alias.length() > 0 ? col.alias : col.name);
			}
		}
	}

	public String getAttr(String name) {
		return this.columns.contains(name) || this.columns.contains("*") ? "true" : "";
	}

	public String setAttr(String name, String value) {
		if (!this.columns.contains(name)) this.columns.add(name);
		return value;
	}

	public String[] listAttrs() {
		return this.columns.toArray(new String[0]);
	}

	public String getName() {
		return "_columns";
	}
}
