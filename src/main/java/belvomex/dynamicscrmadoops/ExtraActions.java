/*
 * Fetches an STS URL by running the mscrmv2GetSTSUrl call with this object as the callback.
 * fireItem collects each returned property bag into results, and getStsUrl then reads the stsurl
 * value of the first bag into stsUrl.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ConnectorContext;
import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class ExtraActions implements RSBCallback {
	public String stsUrl = "";
	private Vector results = new Vector();
	
	public void getStsUrl(RSBContext context, RSBItem item) throws RSBException{
		ConnectorContext pbcontext = (ConnectorContext) context;
	    String connectionName = "_connection";
		pbcontext.getHost().getItem(connectionName);
		context.call("mscrmv2GetSTSUrl", item, this);
		// When the call returns no items, stsUrl keeps its previous value, which starts as an
		// empty string.
		if(results.size() > 0){
			stsUrl = ((PropertyBag) results.get(0)).getValue("stsurl");
		}
		// Clearing results lets the same instance be reused without an earlier call's bags being
		// read as the first result.
		results.clear();
	}
	
	public void fireItem(RSBItem item) throws RSBException{
		ItemWrapper wrapper = (ItemWrapper) item;
		PropertyBag pb = wrapper.getPropertyBag();
		results.add(pb);
	}
}
