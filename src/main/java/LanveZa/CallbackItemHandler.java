package LanveZa;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBException;

public class CallbackItemHandler implements ItemPusher {
	private RSBCallback callback = null;

	public CallbackItemHandler(RSBCallback callback) {
		super();

		this.callback = callback;
	}

	/**
	 * Does nothing when no callback was set. Otherwise the callback gets a read-only wrapper, so
	 * it cannot alter the row it is handed.
	 */
	public void push(RequestContext request, PropertyBag columns) throws RSBException {
        if (callback != null)
        {
		    // the op clears its output item after the push, so the callback gets a copy it can keep
		    PropertyBag copy = request.copyOutput(columns);
		    // The name is set on the copy explicitly.
		    copy.setName(columns.getName());
		    ItemWrapper item = new ItemWrapper(copy);
		    item.setReadOnly(true);
		    callback.fireItem(item);
        }
	}
}
