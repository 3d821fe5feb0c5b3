package LanveZa;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBException;

/** The "_query" attributes every provider has: limit, offset, isJoin, JoinTable of the SELECT. */
public class BaseAttrProvider extends QueryItemBase {
	public List<String> listAttrs() {
		List<String> attrs = new ArrayList<String>();
		attrs.add("limit");
		attrs.add("offset");
		attrs.add("isJoin");
		attrs.add("JoinTable");
		return attrs;
	}

	public String getAttr(String name, QueryContext ctx) throws RSBException {
		SelectParser select = ctx.query == null ? null : ctx.query.getSelect();
		if (select == null) {
			return "";
		}
		if (name.equalsIgnoreCase("limit")) {
			return select.limit >= 0 ? "" + select.limit : "";
		}
		if (name.equalsIgnoreCase("offset")) {
			return select.offset >= 0 ? "" + select.offset : "";
		}
		if (name.equalsIgnoreCase("isJoin")) {
			return "" + (select.joins.size() > 0);
		}
		if (name.equalsIgnoreCase("JoinTable")) {
			return select.joins.size() > 0 ? select.joins.get(0).tableName : "";
		}
		return "";
	}
}
