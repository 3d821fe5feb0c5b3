package LanveZa;

import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBBasicItem;

/** The "_result" item: the rows the running SELECT asks for ("limit", "offset"; -1 = none). */
class ResultTracker implements RSBBasicItem {
	private final Hashtable<String, String> attrs = new Hashtable<String, String>();

	ResultTracker(StringUtil query, List<OptionEntry> params) {
		SelectParser select = query != null ? query.getSelect() : null;
		this.attrs.put("limit", String.valueOf(select != null ? select.limit : -1));
		this.attrs.put("offset", String.valueOf(select != null ? select.offset : -1));
	}

	public String getAttr(String name) {
		String value = this.attrs.get(name);
		return value != null ? value : "";
	}

	public String setAttr(String name, String value) {
		this.attrs.put(name, value);
		return value;
	}

	public String[] listAttrs() {
		return this.attrs.keySet().toArray(new String[0]);
	}

	public String getName() {
		return "_result";
	}
}
