package LanveZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBItem;

/** New script items and item lists from script output. */
class ItemFactory {
	static RSBItem newItem() {
		ItemWrapper item = new ItemWrapper(new PropertyBag());
		item.setWritable(true);
		return item;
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
