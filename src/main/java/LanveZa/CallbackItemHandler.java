package LanveZa;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBException;

public class CallbackItemHandler implements ItemPusher {
	private RSBCallback callback = null;

	public CallbackItemHandler(RSBCallback callback) {
		super();

		this.callback = callback;
	}

	public void push(RequestContext request, PropertyBag columns) throws RSBException {
        if (callback != null)
        {
		    ItemWrapper item = new ItemWrapper(columns);
		    item.setReadOnly(true);
		    callback.fireItem(item);
        }
	}
}
