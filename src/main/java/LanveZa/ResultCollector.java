package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** Collects the items a script pushes: its info items for an @info call, its data items otherwise. */
class ResultCollector implements ItemPusher {
	private final boolean infoCall;
	private final Vector<RSBItem> items = new Vector<RSBItem>();
	private RSBItem lastItem;

	ResultCollector(RSBContext context, boolean infoCall) {
		this.infoCall = infoCall;
	}

	public void push(RequestContext request, PropertyBag item) throws RSBException {
		if ("info".equals(item.getName()) != this.infoCall) {
			return;
		}
		this.lastItem = new ItemWrapper(request.copyOutput(item));
		this.items.add(this.lastItem);
	}

	Vector getItems() {
		return new Vector<RSBItem>(this.items);
	}

	RSBItem getLastItem() {
		return this.lastItem;
	}

	void clear() {
		this.items.clear();
		this.lastItem = null;
	}
}
