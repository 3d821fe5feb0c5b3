/*
 * Returns the STS URL for the configured connection as a single STSUrl output row. exec copies url
 * and user from the _connection item into a new item and adds the CRM version and getonlinests set
 * to true. It hands that item to ExtraActions and reads its stsUrl field once getStsUrl returns.
 */
package belvomex.dynamicscrmadoops;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

//get the STS url of the microsoft dynamics crm instance
public class GetSTSUrl implements RSBOperation{
	
	public String info(){
		StringBuffer b = new StringBuffer();

	    b.append("<rsb:info title='GetSTSUrl'  description='Set GetSTSUrl of CRM Online or 2011 IDF.'>");
	    b.append("<output name='STSUrl'        desc='STSURL for the CRM instance.'/>");
	    b.append("</rsb:info>");
		return b.toString();		
	}
	
    public void exec(RSBContext c) throws RSBException {
    	RSBLanguageService host = (RSBLanguageService) c
				.getService("language.service");
    	RSBItem connection = host.getItem("_connection");
    	RSBItem item = c.createItem();
    	item.setAttr("url", connection.getAttr("url"));
    	item.setAttr("user", connection.getAttr("user"));
    	item.setAttr("crmversion", belvomex.mscrmv2ops.Core.getCRMVersion(connection));
    	item.setAttr("getonlinests", "true");
    	ExtraActions action = new ExtraActions();
    	action.getStsUrl(c, item);
    	// If the lookup returned no rows, this output is an empty string.
    	c.setOutput("STSUrl", action.stsUrl);
    	c.pushItem();
    }
}
