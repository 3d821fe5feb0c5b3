package LanveZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBItem;

/** New script items and item lists from script output. */
class ItemFactory {
	static RSBItem newItem() {
		return new ItemWrapper(new PropertyBag());
	}

	static List<RSBItem> toList(Vector output) {
		List<RSBItem> list = new ArrayList<RSBItem>();
		if (output != null) {
			for (Object o : output) {
				list.add((RSBItem)o);
			}
		}
		return list;
	}
}
