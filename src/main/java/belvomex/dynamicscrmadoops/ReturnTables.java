/*
 * Lists the service's entities as table rows. exec clears entities and runs mscrmv2ListEntities
 * with this object as the callback, so fireItem collects each entity's property bag. pushTables
 * then names, de-duplicates and filters those bags using settings read from the _connection item.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class ReturnTables extends Core implements RSBCallback, RSBOperation {  
  private int index = -1;
  private Vector entities = new Vector();
  
  public void exec(RSBContext c) throws RSBException {
    super.commonSetup(c, false);
    
    // Get the table from the service
    entities.clear();
    c.call("mscrmv2ListEntities", outputItem, this);
        
    pushTables(c);
  }
  
  public void pushTables(RSBContext c) throws RSBException{
	Hashtable<String, Integer> tables = new Hashtable<String, Integer>();
	RSBLanguageService host = (RSBLanguageService) c
			.getService("language.service");
	RSBItem connection = host.getItem("_connection");
    // Both naming flags default to false when the connection attribute is absent.
    boolean useDisplayNames = StringUtils.parseBooleanOr(connection.getAttr("usedisplaynames"), false);
    boolean useSimpleNames = StringUtils.parseBooleanOr(connection.getAttr("usesimplenames"), false);
    String dataTables = connection.getAttr("tables");
    if(dataTables != null){
    	// Lowercased once so the filter at the end compares case-insensitively against each
    	// lowercased table name.
    	dataTables = dataTables.toLowerCase();
    }
    
	for(int i = 0; i < entities.size(); i++)
	{
		PropertyBag p = (PropertyBag) entities.get(i);
		String tableName = p.getValue("crm:displayname");
		// The display name is used only when usedisplaynames is set and the entity has one;
		// otherwise the entity set name is used.
		if(StringUtils.isEmpty(tableName) || !useDisplayNames)
			tableName = p.getValue("crm:entityset");
		// Duplicate names get a numeric suffix: the first "Account" stays as is, the second
		// becomes "Account2" and the third "Account3". tables holds how many times each base name
		// has been seen.
		if(tables.containsKey(tableName))
		{
			String key = tableName;
			int count = tables.get(key);
			count++;
			tableName = tableName + count;
			tables.remove(key);
			tables.put(key, count);
		}
		else
			tables.put(tableName, 1);
		
		String tabName = "";
		if(useSimpleNames)
			tabName = StringUtils.toIdentifier(tableName);
		else
			tabName = StringUtils.stripBrackets(tableName);
        // Outputs are set for every entity, but a row is pushed only if the filter below passes.
        c.setOutput("tablename", tabName);
        c.setOutput("internaltablename", p.getValue("crm:entityset"));
        // With no tables setting every entity is pushed. Otherwise a row passes when its
        // lowercased name is a substring of the lowercased tables value, so "account" passes for
        // "Account,Contact".
        if(dataTables == null || dataTables.equals("") || dataTables.contains(tabName.toLowerCase()))
	        c.pushItem();
	}
  }

  public String info() {
	StringBuffer buf = new StringBuffer();
	
	buf.append("<rsb:info                     desc='Executes a stored procedure.'>");
	// Wild card input
	buf.append("<input name='*'               desc='Inputs may vary for various operations.' />");
	// return the table name that can be used for insert, delete, update, select
	buf.append("<output name='tablename'           desc='Displayed table name.' />");
	// return our internal table name
	buf.append("<output name='internaltablename'   desc='Internal table name.' />");
	
	buf.append("<output name='basetemplate'        desc='Base template for the table.' />");
	
	buf.append("</rsb:info>");
	
	return buf.toString();
  }

  /**
   * Collect the entity metadata returned by the service
   */
  public void fireItem(RSBItem item) throws RSBException {
	ItemWrapper wrapper = (ItemWrapper) item;
	PropertyBag bag = wrapper.getPropertyBag();
	entities.add(bag);
  }
}
