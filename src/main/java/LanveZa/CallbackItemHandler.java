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
		    // the op clears its output item after the push, so the callback gets a copy it can keep
		    PropertyBag copy = PropertyBag.copyItem(columns, true);
		    copy.setName(columns.getName());
		    if (request.outputPrefix != null) {
		        copy.setAttributes(new java.util.Hashtable());
		        for (java.util.Enumeration e = columns.getAttributes().keys(); e.hasMoreElements();) {
		            String key = (String) e.nextElement();
		            copy.putValues(key.indexOf(':') < 0 ? request.outputPrefix + ":" + key : key, new java.util.Vector((java.util.Vector) columns.getAttributes().get(key)));
		        }
		        copy.addDefaultPrefixes(new String[] { request.outputPrefix });
		    }
		    ItemWrapper item = new ItemWrapper(copy);
		    item.setReadOnly(true);
		    callback.fireItem(item);
        }
	}
}
